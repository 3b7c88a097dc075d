package fr.ixtedor.agenda;

import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.ixtedor.agenda.host.AndroidKeyStore;
import fr.ixtedor.agenda.server.AgendaServer;

/**
 * Base of the tests: the host's key store, a fresh stand-in server per test that the app points
 * at (ixtedor.server), and an empty agenda cache (Store is a process-wide singleton).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AgendaServer server;
    protected Context ctx;
    protected Prefs prefs;

    @Before
    public void host() {
        AndroidKeyStore.install();
        server = AgendaServer.start();
        System.setProperty("ixtedor.server", server.url());
        ctx = RuntimeEnvironment.getApplication();
        prefs = new Prefs(ctx);
        Store.I.clear(ctx);
        Store.I.offline = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Links the app to the stand-in's account (pairing code → token), then syncs. */
    protected void link() throws Exception {
        prefs.setToken(new Api(prefs.apiUrl(), null).pair(server.pairingCode(), "test").getString("token"));
        assertNull(Store.I.refresh(ctx));
    }
}
