/*
 * Checks that the trial-ended state follows the server's replies. Once the server's trial end is
 * in the past, a refresh puts the ended message on the main screen's banner and on a placed home
 * widget. Both clear after the trial runs again. The second test checks which replies may change
 * that state, using Trial.wrap around a bare view. It also checks that the state is read back by
 * Trial.init, as on a restart.
 */
package fr.ixtedor.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The trial, as the server's replies tell it. */
public class TrialTest extends AppTest {

    private static final String ENDED = "Votre période d'essai est terminée";

    @Test
    public void endedTrialShowsBannerAndWidgetPanelUntilItRunsAgain() throws Exception {
        link();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // The widget is placed before any refresh so its rendered view can be read through the
        // shadow manager.
        int id = widgets.createWidget(CalendarProWidget.class, R.layout.widget_calpro);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        assertNull(Host.withText(root, ENDED));

        server.setTrialEnd(LocalDate.now().minusDays(1));
        // The ⟳ tap syncs in the background, hence polling up to five seconds until banner and
        // widget agree.
        Host.tap(root, "⟳");
        assertTrue(Host.waitFor(() -> Host.withText(root, ENDED) != null
                && Host.texts(widgets.getViewFor(id)).contains(ENDED), 5000));
        assertNotNull(Host.withText(root, "Ouvrir ixtedor.fr pour s'abonner"));
        // Le panneau ouvre l'appli.
        widgets.getViewFor(id).findViewById(R.id.pbt_root).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        server.setTrialEnd(LocalDate.now().plusDays(10));
        Host.tap(root, "⟳");
        assertTrue(Host.waitFor(() -> Host.withText(root, ENDED) == null
                && !Host.texts(widgets.getViewFor(id)).contains(ENDED), 5000));
    }

    @Test
    public void onlyRepliesWithTokenTellAndTheStateOutlivesARestart() throws Exception {
        link();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity whose bare view is wrapped by Trial.wrap, so only the banner can carry
        // the ended text.
        View screen = Trial.wrap(a, new View(a));
        server.setTrialEnd(LocalDate.now().minusDays(1));
        // Sans jeton : une réponse réussie (version) ni un refus (code inconnu) ne disent rien.
        new Api(prefs.apiUrl(), null).get("version");
        try { new Api(prefs.apiUrl(), null).pair("ZZZZ-9999", "x"); } catch (Api.ApiException expected) { }
        // Host.idle lets any posted banner update run before the check.
        Host.idle();
        assertNull(Host.withText(screen, ENDED));

        // A refresh with the linked token reports the ended trial; a later token-less reply must
        // not clear it.
        Store.I.refresh(ctx);
        Host.idle();
        assertNotNull(Host.withText(screen, ENDED));
        new Api(prefs.apiUrl(), null).get("version");
        Host.idle();
        assertNotNull(Host.withText(screen, ENDED));
        // Redémarrage : l'état gardé est relu.
        Trial.init(RuntimeEnvironment.getApplication());
        Trial.refreshBanner();
        assertNotNull(Host.withText(screen, ENDED));

        // L'essai court de nouveau : la réponse suivante l'efface, et pour de bon.
        server.setTrialEnd(LocalDate.now().plusDays(3));
        Store.I.refresh(ctx);
        Host.idle();
        assertNull(Host.withText(screen, ENDED));
        Trial.init(RuntimeEnvironment.getApplication());
        Trial.refreshBanner();
        assertNull(Host.withText(screen, ENDED));
    }
}
