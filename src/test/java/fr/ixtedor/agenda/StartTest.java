/*
 * Checks the first launch with no linked account. The package's launcher intent must target
 * MainActivity, and the screen built from it must show the title and its three tabs. MainActivity
 * must then have started SettingsActivity with an "open" extra of 0. AndroidKeyStore.install()
 * runs before anything else is built.
 */
package fr.ixtedor.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.ixtedor.agenda.host.AndroidKeyStore;

/** The launcher opens the main screen; unlinked, Réglages opens on card 1. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsHeaderAndTabsThenReglagesWhenUnlinked() {
        AndroidKeyStore.install();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        // setup() drives create, start and resume, so whatever MainActivity starts on its first
        // pass is already queued when getNextStartedActivity is read below.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        List<String> texts = Host.texts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Agenda", "Planning", "Mois", "Jour")));

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default makes a missing extra fail this check instead of passing as 0.
        assertEquals(0, next.getIntExtra("open", -1));
    }
}
