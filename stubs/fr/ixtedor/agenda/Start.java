/*
 * The start: runs the app as Android would, in its host Robolectric. The launcher's intent opens
 * the manifest's launcher activity after App; the screen that shows is printed and drawn to
 * target/start.png. Given a pairing code (-Dcode=…), it first links the app through Réglages as a
 * user would and shows the main screen after the first sync. Without -Dixtedor.server it starts
 * the stand-in agenda server (stubs/) on this machine and points the app at it.
 */
package fr.ixtedor.agenda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import fr.ixtedor.agenda.host.AndroidKeyStore;
import fr.ixtedor.agenda.server.AgendaServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Request.method(Start.class, "launch"));
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        AndroidKeyStore.install();
        String server = System.getProperty("ixtedor.server", "");
        if (server.isEmpty()) {
            AgendaServer s = AgendaServer.start();
            System.setProperty("ixtedor.server", s.url());
            System.out.println("Serveur d'agenda (stand-in) : " + s.url() + "  code d'appairage : " + s.pairingCode());
        }
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        ActivityController<? extends Activity> main = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        Activity shown = main.get();
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            main.pause();
            ActivityController<? extends Activity> second = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            shown = second.get();
            String code = System.getProperty("code", "");
            if (!code.isEmpty() && shown instanceof SettingsActivity) {
                Prefs prefs = new Prefs(ctx);
                Host.first(shown.getWindow().getDecorView(), EditText.class).setText(code);
                Host.tap(shown.getWindow().getDecorView(), S.t(R.string.s_tester_la_connexion));
                Host.waitFor(() -> prefs.lastSync() > 0 || !prefs.lastSyncError().isEmpty(), 20000);
                print(shown);
                second.pause().stop().destroy();
                main.resume();
                Host.waitFor(() -> Store.I.loaded, 20000);
                shown = main.get();
            }
        }
        Host.idle();
        print(shown);
        Host.png(shown.getWindow().getDecorView(), new File("target/start.png"));
        System.out.println("→ target/start.png");
    }

    private static void print(Activity a) {
        System.out.println("── " + a.getClass().getSimpleName() + " ──");
        for (String t : Host.texts(a.getWindow().getDecorView())) System.out.println("  " + t);
    }
}
