/*
 * Tests pairing, unpairing and syncing by driving SettingsActivity, MainActivity and
 * SyncJobService under Robolectric, against the server, preferences and context inherited from
 * AppTest. settings() and testConnection() drive the connection card, and the tests read the
 * outcome from prefs, Store.I and the cached agenda.json file. Most tests call link() first so
 * that a token and a loaded agenda exist before the screen under test opens. Every asynchronous
 * result is awaited with Host.waitFor and a timeout, so a result that never arrives fails the
 * test.
 */
package fr.ixtedor.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Link, unlink and sync: through Réglages, the main screen and the periodic job. */
public class LinkSyncTest extends AppTest {

    /**
     * Passes the extra "open" set to 0 and runs setup(), so the activity is created, started and
     * resumed before any view is touched.
     */
    private Activity settings() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("open", 0)).setup().get();
    }

    /**
     * Types code into the first EditText of the window, taps the test-connection button and waits
     * up to 20 s for a TextView found from expect, then returns it so callers can check its
     * colour. Several callers pass only the start of the message, such as "✗ ", and rely on the
     * lookup accepting that.
     */
    private TextView testConnection(Activity a, String code, String expect) {
        View root = a.getWindow().getDecorView();
        Host.first(root, EditText.class).setText(code);
        Host.tap(root, S.t(R.string.s_tester_la_connexion));
        assertTrue(Host.waitFor(() -> Host.withText(root, expect) != null, 20000));
        return Host.withText(root, expect);
    }

    @Test
    public void linkThroughReglagesStoresTokenAccountSharesAndSyncs() {
        Activity a = settings();
        // A fresh pairing code from the server must store the token, the account name and the
        // three share options that the connection reports.
        TextView ok = testConnection(a, server.pairingCode(), S.t(R.string.s_connecte_au_compte_de) + "Camille Martin");
        assertEquals(0xFF188038, ok.getCurrentTextColor());
        assertTrue(prefs.hasToken());
        assertEquals("Camille Martin", prefs.accountName());
        assertEquals(new HashSet<>(Arrays.asList("private", "couple", "foyer")), prefs.shareOptions());
        // The sync that follows pairing runs in the background, so lastSync() is polled until it
        // becomes positive instead of being read once.
        assertTrue(Host.waitFor(() -> prefs.lastSync() > 0, 20000));
        assertNotNull(Store.I.calendar(1));
        // Champ vide : le jeton gardé est testé de nouveau.
        String token = prefs.token();
        testConnection(a, "", S.t(R.string.s_connecte_au_compte_de));
        // The stored token must be unchanged after the retest, so an empty field keeps it rather
        // than clearing or replacing it.
        assertEquals(token, prefs.token());
    }

    @Test
    public void linkErrorsAreShownInRed() {
        Activity a = settings();
        // With no token stored yet, an empty field gives the enter-the-code error, and that error
        // has the same colour as the two failures below.
        TextView empty = testConnection(a, "", "✗ " + S.t(R.string.s_saisissez_le_code_d_appairage));
        assertEquals(0xFFC5221F, empty.getCurrentTextColor());
        assertEquals(0xFFC5221F, testConnection(a, "ZZZZ-0000", "✗ ").getCurrentTextColor());
        // Stopping the server makes the next attempt fail to connect, and none of the three
        // failures may leave a token behind.
        server.stop();
        assertEquals(0xFFC5221F, testConnection(a, server.pairingCode(), S.t(R.string.s_connexion_impossible)).getCurrentTextColor());
        assertFalse(prefs.hasToken());
    }

    @Test
    public void unlinkDropsTokenAndCachedAgenda() throws Exception {
        link();
        assertTrue(new File(ctx.getFilesDir(), "agenda.json").isFile());
        Activity a = settings();
        // Une synchro et un autre mois en route : leurs réponses arrivent après la déconnexion.
        Thread sync = new Thread(() -> Store.I.refresh(ctx));
        Thread month = new Thread(() -> Store.I.ensureMonth(ctx, Ui.addDays(System.currentTimeMillis(), 120)));
        // Holding the server's monitor keeps both requests waiting, and the poll continues until
        // at least two threads with that name are BLOCKED. Unpairing then happens while they wait,
        // and leaving the block releases them, so their responses come back after the token is
        // gone.
        synchronized (server) {
            sync.start();
            month.start();
            assertTrue(Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName()
                    .equals("agenda-stand-in") && t.getState() == Thread.State.BLOCKED).count() >= 2, 20000));
            Host.tap(a.getWindow().getDecorView(), S.t(R.string.s_deconnecter_ce_telephone));
            // Unpairing asks for confirmation, and clicking the positive button of the latest
            // dialog confirms it before the lock is released.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle();
        }
        // Both background threads are joined so that their late responses have been handled before
        // the state is checked. The checks then show that those responses restored neither the
        // loaded flag, nor the occurrences, nor agenda.json.
        sync.join();
        month.join();
        assertFalse(prefs.hasToken());
        assertFalse(Store.I.loaded);
        assertTrue(Store.I.occs.isEmpty());
        assertFalse(new File(ctx.getFilesDir(), "agenda.json").isFile());
        assertNotNull(Host.withText(a.getWindow().getDecorView(), S.t(R.string.s_aucun_compte_connecte)));
    }

    @Test
    public void syncFromHeaderResumeAndJobThenOfflineAndApiError() throws Exception {
        link();
        // The cache is emptied first, so the "Dentiste" seen on the main screen must come from a
        // new fetch made when the activity starts.
        Store.I.clear(ctx);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        // Chaque reprise synchronise (au plus toutes les 30 s).
        assertTrue(Host.waitFor(() -> Host.withText(root, "Dentiste") != null, 20000));
        assertTrue(new File(ctx.getFilesDir(), "agenda.json").isFile());
        // Le job périodique existe et sa tâche resynchronise.
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // The periodic job registered under Sync.JOB_SYNC must name SyncJobService as its service.
        assertEquals(SyncJobService.class.getName(), js.getPendingJob(Sync.JOB_SYNC).getService().getClassName());
        Store.I.clear(ctx);
        // The store is emptied again and onStartJob is called directly with null, so that the
        // service's own work alone has to load the agenda.
        Robolectric.buildService(SyncJobService.class).create().get().onStartJob(null);
        assertTrue(Host.waitFor(() -> Store.I.loaded, 20000));
        // Serveur injoignable : la copie locale est servie, le bandeau le dit.
        server.stop();
        // "⟳" is the refresh control in the header, and tapping it forces a sync attempt against
        // the stopped server.
        Host.tap(root, "⟳");
        assertTrue(Host.waitFor(() -> Host.withText(root, S.t(R.string.s_hors_connexion) + S.t(R.string.s_copie_du)) != null, 20000));
        assertNotNull(Host.withText(root, "Dentiste"));
        // Erreur de l'API : son message.
        server = fr.ixtedor.agenda.server.AgendaServer.start();
        // A new server instance is started and the system property is pointed at its URL. The
        // token saved earlier is then sent to it, and the header must show the API's error
        // message, found from its "⚠  Jeton" start.
        System.setProperty("ixtedor.server", server.url());
        Host.tap(root, "⟳");
        assertTrue(Host.waitFor(() -> Host.withText(root, "⚠  Jeton") != null, 20000));
    }

    @Test
    public void resumeWithin30sDoesNotFetchButHeaderDoes() throws Exception {
        link();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        assertTrue(Host.waitFor(() -> Host.withText(root, "Dentiste") != null, 20000));
        // Saving through Api directly puts "Piscine" on the server without the app's cache knowing
        // about it.
        new Api(prefs).post("save_event", new JSONObject().put("title", "Piscine").put("all_day", true)
                .put("start_date", Ui.isoDay(System.currentTimeMillis())).put("end_date", Ui.isoDay(System.currentTimeMillis()))
                .put("visibility", "private").put("recurrence_type", "none").put("reminder", JSONObject.NULL));
        // This resume comes less than 30 s after the first sync, so no fetch may happen. The 500
        // ms sleep and Host.idle() leave time for a fetch that should not happen to show itself.
        c.pause().resume();
        Thread.sleep(500);
        Host.idle();
        assertNull(Host.withText(root, "Piscine"));
        // A tap on the header refresh control fetches even inside the 30 s window.
        Host.tap(root, "⟳");
        assertTrue(Host.waitFor(() -> Host.withText(root, "Piscine") != null, 20000));
    }
}
