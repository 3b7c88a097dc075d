package fr.ixtedor.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The event editor, from each of its starts, against the stand-in server. */
public class EventEditTest extends AppTest {

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
    }

    private Intent edit(long id, String occ) {
        return new Intent(ctx, EventEditActivity.class).putExtra("id", id).putExtra("occ", occ);
    }

    /** The server's event of that id, or null. */
    private JSONObject event(long id) throws Exception {
        JSONArray ev = new Api(prefs).get("list_events").getJSONArray("events");
        for (int i = 0; i < ev.length(); i++) if (ev.getJSONObject(i).getLong("id") == id) return ev.getJSONObject(i);
        return null;
    }

    private JSONObject titled(String title) throws Exception {
        JSONArray ev = new Api(prefs).get("list_events").getJSONArray("events");
        for (int i = 0; i < ev.length(); i++) if (ev.getJSONObject(i).getString("title").equals(title)) return ev.getJSONObject(i);
        return null;
    }

    private static void save(Activity editor) {
        Host.tap(root(editor), "Enregistrer");
        assertTrue(Host.waitFor(editor::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    private static void pick(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(item)) { shadowOf(d).clickOnItem(i); Host.idle(); return; }
        throw new AssertionError("No " + item);
    }

    @Test
    public void newEventFromPlusIsSavedAndShownInPlanning() throws Exception {
        link();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.tap(root(main), "+");
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity editor = open(started);
        assertTrue(Host.texts(root(editor)).contains("Nouveau rendez-vous"));
        Host.first(root(editor), EditText.class).setText("Piscine avec Léa");
        save(editor);
        JSONObject saved = titled("Piscine avec Léa");
        assertNotNull(saved);
        assertEquals(15, saved.getInt("reminder"));

        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(Host.waitFor(() -> Host.withText(root(main), "Piscine avec Léa") != null, 10000));

        // Quick add's « plus d'options » hands its title, day and time over.
        Activity quick = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        Host.first(root(quick), EditText.class).setText("Vaccin du chat");
        Host.tap(root(quick), "Plus d'options");
        Activity more = open(shadowOf(quick).getNextStartedActivity());
        assertEquals("Vaccin du chat", Host.first(root(more), EditText.class).getText().toString());
        assertNotNull(Host.withText(root(more), "Nouveau rendez-vous"));
    }

    @Test
    public void editFromNotificationKeepsTheId() throws Exception {
        link();
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Notifs.showReminder(ctx, Store.I.find(101, null));
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Activity editor = open(tap);
        assertNotNull(Host.withText(root(editor), "Modifier le rendez-vous"));
        EditText title = Host.first(root(editor), EditText.class);
        assertEquals("Dentiste", title.getText().toString());
        assertNotNull(Host.withText(root(editor), "Cabinet du Dr Roux"));
        int before = new Api(prefs).get("list_events").getJSONArray("events").length();

        title.setText("Dentiste (contrôle)");
        save(editor);
        JSONObject e = event(101);
        assertEquals("Dentiste (contrôle)", e.getString("title"));
        assertEquals("Cabinet du Dr Roux, 12 rue des Lilas", e.getString("location"));
        assertEquals(30, e.getInt("reminder"));
        assertEquals(before, new Api(prefs).get("list_events").getJSONArray("events").length());
    }

    @Test
    public void deleteOneDateOfASeriesThenTheWholeSeries() throws Exception {
        link();
        Model.Occ first = Store.I.find(104, null);
        Activity editor = open(edit(104, first.startStr));
        Host.tap(root(editor), "Supprimer ce rendez-vous");
        pick("Seulement le");
        assertTrue(Host.waitFor(editor::isFinishing, 10000));
        assertEquals("Date supprimée de la série", ShadowToast.getTextOfLatestToast());
        assertNotNull(event(104));
        assertNotEquals(first.startStr, Store.I.find(104, null).startStr);

        editor = open(edit(104, Store.I.find(104, null).startStr));
        Host.tap(root(editor), "Supprimer ce rendez-vous");
        pick("Toute la série");
        assertTrue(Host.waitFor(editor::isFinishing, 10000));
        assertNull(event(104));
        assertNull(Store.I.find(104, null));
    }

    @Test
    public void readOnlyEventsChangeOnlyTheirOwnReminder() throws Exception {
        link();
        Activity editor = open(edit(106, null));
        assertTrue(Host.texts(root(editor)).contains("Partagé par Julien · Agenda de Julien · Conjoint"));
        assertNull(Host.first(root(editor), EditText.class));
        assertNull(Host.withText(root(editor), "Enregistrer"));
        Host.tap(root(editor), "🔔");
        pick("1 h avant");
        assertTrue(Host.waitFor(() -> "Rappel enregistré".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(60, event(106).getInt("reminder"));
        assertEquals("Match de foot", event(106).getString("title"));
        assertFalse(editor.isFinishing());

        // Birthdays: the reminder counts in weeks.
        Activity birthday = open(edit(108, null));
        assertNotNull(Host.withText(root(birthday), "Né(e) en 2015"));
        Host.tap(root(birthday), "🔔");
        pick("Deux semaines avant");
        assertTrue(Host.waitFor(() -> Host.withText(root(birthday), "🔔  Deux semaines") != null, 10000));
        assertEquals(2, event(108).getInt("birthday_reminder"));
    }

    @Test
    public void refusalsKeepTheForm() throws Exception {
        link();
        int before = new Api(prefs).get("list_events").getJSONArray("events").length();
        Activity editor = open(new Intent(ctx, EventEditActivity.class).putExtra("date", "2030-01-15"));
        EditText title = Host.first(root(editor), EditText.class);
        title.setText("   ");
        Host.tap(root(editor), "Enregistrer");
        assertEquals("Donnez un titre au rendez-vous", title.getError().toString());
        assertEquals(before, new Api(prefs).get("list_events").getJSONArray("events").length());

        title.setText("Réunion de l'école");
        server.stop();
        Host.tap(root(editor), "Enregistrer");
        assertTrue(Host.waitFor(() -> "Hors connexion : rien n'a été enregistré.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(editor.isFinishing());
        assertEquals("Réunion de l'école", title.getText().toString());
        // Back with changes asks first.
        editor.onBackPressed();
        assertEquals("Fermer sans enregistrer ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(editor.isFinishing());
    }
}
