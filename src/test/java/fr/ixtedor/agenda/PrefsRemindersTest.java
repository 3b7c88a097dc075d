/*
 * Tests preferences, reminders and quick add end to end: the numbered cards of SettingsActivity,
 * the reminder alarm and the notification it posts, and QuickAddActivity, all against the server
 * inherited from AppTest. It then checks the rules beneath them: when Reminders.triggerOf fires an
 * occurrence, which triggers Reminders.fire notifies before it moves the stored bound, the reasons
 * Notifs gives for hidden reminders, and the defaults and bounds of Prefs. serverEvent reads saved
 * events back from the server rather than from the local cache. Alarms, notifications, jobs,
 * toasts and started activities are all read through Robolectric shadows.
 */
package fr.ixtedor.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Preferences, reminders and quick add through Réglages, the reminder alarm and QuickAddActivity
 * against the stand-in, then the rules they rest on: triggers, fire's window, Notifs, Prefs.
 */
public class PrefsRemindersTest extends AppTest {

    private AlarmManager alarms() { return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE); }

    private NotificationManager notifications() { return Notifs.nm(ctx); }

    /**
     * Lists the events on the server and returns the first one whose title matches exactly, or
     * null if none does.
     */
    private JSONObject serverEvent(String title) throws Exception {
        JSONArray a = new Api(prefs).get("list_events").getJSONArray("events");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("title").equals(title)) return a.getJSONObject(i);
        return null;
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    // ---------- Les travaux ----------

    @Test
    public void reglagesCardsTakeEffectAtOnceAndWhenLeaving() throws Exception {
        link();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        View root = root(c.get());
        JobScheduler jobs = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Resuming the settings screen registers the periodic sync job, which must then be
        // pending.
        c.pause().resume();
        assertNotNull(jobs.getPendingJob(Sync.JOB_SYNC));
        // Le jeton gardé, testé de nouveau : le ping apporte les partages proposés.
        ViewsTest.click(root, "1. ");
        Host.tap(root, "Tester la connexion");
        assertTrue(Host.waitFor(() -> prefs.shareOptions().contains(Prefs.SHARE_FOYER), 10000));

        ViewsTest.click(root, "2. ");
        // The "Famille" toggle is later seen to hide "Journée pédagogique" from the planning. The
        // start view is then picked by list position, so the item order of that dialog must match
        // the Prefs.VIEW_* values.
        Host.tap(root, "Famille");
        Host.tap(root, "Planning   ▾");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Prefs.VIEW_MONTH);

        ViewsTest.click(root, "3. ");
        // An alarm is scheduled while reminders are on, and toggling reminders off and on cancels
        // and restores it.
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
        Host.tap(root, "Rappels sur ce téléphone");
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        Host.tap(root, "Rappels sur ce téléphone");
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
        Host.tap(root, "🔔  15 min avant");
        // Picking the entry at Ui.reminderIndex(60) turns the default-reminder label from 15 min
        // into 1 h, and the quick add below must send 60.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Ui.reminderIndex(60));
        assertNotNull(Host.withText(root, "🔔  1 h avant"));
        assertNotNull(Host.withText(root, "⚠ Notifications non autorisées"));
        // Without the permission, the first tap requests POST_NOTIFICATIONS and the second opens
        // the app's notification settings.
        Host.tap(root, "Autoriser les notifications");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        Host.tap(root, "Autoriser les notifications");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
        Host.tap(root, "Autoriser les rappels à l'heure exacte");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(c.get()).getNextStartedActivity().getAction());

        ViewsTest.click(root, "4. ");
        // The sync card summarises the last sync with the count of appointments loaded and the
        // three agendas.
        assertTrue(Host.withText(root, "Dernière synchronisation : ").getText().toString()
                .contains(" rendez-vous chargés, 3 agendas, du "));
        // Turning automatic sync off cancels the periodic job, and turning it on schedules it
        // again.
        Host.tap(root, "Synchronisation automatique");
        assertNull(jobs.getPendingJob(Sync.JOB_SYNC));
        Host.tap(root, "Synchronisation automatique");
        assertNotNull(jobs.getPendingJob(Sync.JOB_SYNC));
        Host.tap(root, "Tout le foyer");
        // The checks that follow run after the settings activity has been destroyed, so they see
        // what leaving it applied.
        c.pause().stop().destroy();

        // L'appli s'ouvre sur le mois ; le planning n'a plus les rendez-vous de Famille.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.texts(root(main)).contains("14 jours"));
        Host.tap(root(main), "Planning");
        List<String> t = Host.texts(root(main));
        assertTrue(t.contains("Dentiste"));
        assertFalse(t.contains("Journée pédagogique"));
        // La saisie rapide envoie le partage et le rappel par défaut.
        ActivityController<QuickAddActivity> q = Robolectric.buildActivity(QuickAddActivity.class).setup();
        Host.first(root(q.get()), EditText.class).setText("Piscine");
        Host.tap(root(q.get()), "Ajouter");
        // Quick add finishes only after the save has been answered, and the saved event must carry
        // the foyer share and the 60-minute reminder chosen above.
        assertTrue(Host.waitFor(() -> q.get().isFinishing(), 10000));
        JSONObject e = serverEvent("Piscine");
        assertEquals("foyer", e.getString("visibility"));
        assertEquals(60, e.getInt("reminder"));
    }

    @Test
    public void theAlarmNotifiesADueReminderOnceAndItsTapOpensTheEditor() throws Exception {
        // The notification permission is granted first so that the fired reminder can actually be
        // posted.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        link();
        // Kiné dans un quart d'heure, rappel 15 min avant : échu depuis le dernier passage.
        long start = System.currentTimeMillis() / 60000 * 60000 + 15 * 60000;
        new Api(prefs).post("save_event", ViewsTest.event("Kiné", start, Ui.hm(start), start, Ui.hm(start))
                .put("location", "Cabinet").put("reminder", 15));
        prefs.setLastReminderCheck(start - 16 * 60000);
        // refresh returns null when it succeeds and reschedules the reminder alarm. The alarm must
        // be due within a second, and its window matches the shadow's heuristic length, which
        // means it is inexact.
        assertNull(Store.I.refresh(ctx));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1000);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());

        shadowOf(alarms()).fireAlarm(alarm);
        Host.idle();
        Notification kine = null;
        // The notification is found by its title. If none matches, kine stays null and the next
        // line throws, which fails the test.
        for (Notification n : shadowOf(notifications()).getAllNotifications())
            if (n.extras.getString(Notification.EXTRA_TITLE).equals("🔔 Kiné")) kine = n;
        assertEquals(Notifs.CHANNEL, kine.getChannelId());
        assertEquals(Ui.relDay(start) + " · " + Ui.hm(start) + " · 📍 Cabinet",
                kine.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent opens the editor with the server's event id and the occurrence start
        // formatted as day, hour and minute, then ":00".
        Intent open = shadowOf(kine.contentIntent).getSavedIntent();
        assertEquals(EventEditActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(serverEvent("Kiné").getLong("id"), open.getLongExtra("id", 0));
        assertEquals(Ui.isoDay(start) + " " + Ui.hm(start) + ":00", open.getStringExtra("occ"));
        // La borne a avancé : l'alarme suivante est plus tard, et la même alarme ne redit rien.
        assertTrue(shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
        notifications().cancelAll();
        // Sending the same alarm again after clearing posts nothing, because the bound has already
        // moved past its trigger.
        alarm.operation.send();
        Host.idle();
        assertEquals(0, shadowOf(notifications()).size());
        // Alarmes exactes permises : l'alarme est exacte.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Reminders.schedule(ctx);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, shadowOf(alarms()).peekNextScheduledAlarm().getWindowLengthMs());
    }

    @Test
    public void quickAddChecksTheTitleAddsForTomorrowAllDayAndHandsOverToTheEditor() throws Exception {
        // Before pairing, the screen shows only its title and the prompt to connect the
        // application first.
        Activity q = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        assertEquals(Arrays.asList("Nouveau rendez-vous", "Ouvrez d'abord l'application pour la connecter à votre compte."),
                Host.texts(root(q)));
        link();
        // Setting default calendar 2 makes the saved event's calendar_id 2.
        prefs.setDefaultCalendar(2);
        q = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        EditText title = Host.first(root(q), EditText.class);
        // A title made only of spaces is refused with an error on the field, so the title is
        // trimmed before the check.
        title.setText("   ");
        Host.tap(root(q), "Ajouter");
        assertEquals("Donnez un titre au rendez-vous", title.getError().toString());
        title.setText("Piscine");
        Host.tap(root(q), "Demain");
        Host.tap(root(q), "Journée entière");
        // Tomorrow with "Journée entière" saves an all-day event whose base_start is tomorrow at
        // 00:00:00, and the main screen then lists it.
        Host.tap(root(q), "Ajouter");
        Activity added = q;
        assertTrue(Host.waitFor(added::isFinishing, 10000));
        assertEquals("Rendez-vous ajouté", ShadowToast.getTextOfLatestToast());
        JSONObject e = serverEvent("Piscine");
        assertEquals(2, e.getLong("calendar_id"));
        assertTrue(e.getBoolean("all_day"));
        assertEquals(Ui.isoDay(Ui.addDays(System.currentTimeMillis(), 1)) + " 00:00:00", e.getString("base_start"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.texts(root(main)).contains("Piscine"));

        q = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        Host.first(root(q), EditText.class).setText("Vélo");
        // The date is ten days from the start of today. DatePickerDialog takes 0-based months,
        // hence getMonthValue() - 1.
        long other = Ui.addDays(Ui.startOfDay(System.currentTimeMillis()), 10);
        Host.tap(root(q), "Autre jour…");
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        LocalDate d = LocalDate.parse(Ui.isoDay(other));
        date.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertNotNull(Host.withText(root(q), Ui.shortDay(other)));
        Host.tap(root(q), "🕘 ");
        TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        time.updateTime(7, 30);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // "Plus d'options" passes the typed title, the picked date, the time as HH:mm and all_day
        // false to EventEditActivity.
        Host.tap(root(q), "Plus d'options");
        Intent more = shadowOf(q).getNextStartedActivity();
        assertEquals(EventEditActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("Vélo", more.getStringExtra("title"));
        assertEquals(Ui.isoDay(other), more.getStringExtra("date"));
        assertEquals("07:30", more.getStringExtra("time"));
        assertFalse(more.getBooleanExtra("all_day", true));

        // Refus du serveur : le message, et l'on peut réessayer.
        server.setTrialEnd(LocalDate.now().minusDays(1));
        Activity refused = Robolectric.buildActivity(QuickAddActivity.class).setup().get();
        Host.first(root(refused), EditText.class).setText("Judo");
        Host.tap(root(refused), "Ajouter");
        assertTrue(Host.waitFor(() -> Host.withText(root(refused), "Ajouter") != null, 10000));
        assertEquals("✗ La période d'essai est terminée.", ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());
    }

    // ---------- Les règles ----------

    private static Model.Occ occ(String event, String start, String end) throws Exception {
        // Builds an occurrence of a lenient JSON event with the given start and end strings.
        return Model.Occ.make(Model.Event.parse(new JSONObject(event)), start, end);
    }

    @Test
    public void triggersOfTimedAllDayAndBirthdayOccurrences() throws Exception {
        // A timed occurrence with reminder 15 triggers 15 minutes before its start, 10:00 giving
        // 09:45. An all-day occurrence with reminder 60 triggers at 08:00 on its first day.
        assertEquals(Ui.parse("2027-01-05 09:45"), Reminders.triggerOf(prefs,
                occ("{id: 1, reminder: 15}", "2027-01-05 10:00:00", "2027-01-05 11:00:00")));
        assertEquals(Ui.parse("2027-01-05 08:00"), Reminders.triggerOf(prefs,
                occ("{id: 2, all_day: true, reminder: 60}", "2027-01-05 00:00:00", "2027-01-06 23:59:59")));
        Model.Occ birthday = occ("{id: 3, type: 'birthday', all_day: true, birthday_reminder: 1}",
                "2027-01-20 00:00:00", "2027-01-20 23:59:59");
        // birthday_reminder 1 gives seven days earlier at 09:00, 20 January giving 13 January.
        // birthday_reminder 0 gives 09:00 on the day itself.
        assertEquals(Ui.parse("2027-01-13 09:00"), Reminders.triggerOf(prefs, birthday));
        assertEquals(Ui.parse("2027-01-20 09:00"), Reminders.triggerOf(prefs, occ(
                "{id: 4, type: 'birthday', birthday_reminder: 0}", "2027-01-20 00:00:00", "2027-01-20 23:59:59")));
        // A null reminder gives -1, meaning no trigger. A birthday ignores the ordinary reminder
        // field, so reminder 30 without birthday_reminder also gives -1.
        assertEquals(-1, Reminders.triggerOf(prefs, occ("{id: 5, reminder: null}", "2027-01-05 10:00:00", "2027-01-05 11:00:00")));
        assertEquals(-1, Reminders.triggerOf(prefs, occ("{id: 6, type: 'birthday', reminder: 30}",
                "2027-01-20 00:00:00", "2027-01-20 23:59:59")));
        prefs.setBirthdayReminders(false);
        // Turning birthday reminders off gives -1 even for a birthday that had a trigger.
        assertEquals(-1, Reminders.triggerOf(prefs, birthday));
    }

    @Test
    public void fireNotifiesTriggersFromTheBoundToHalfAMinuteAheadOnceThenMovesTheBound() throws Exception {
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Calendar 5 is hidden, so the "Masqué" case must stay silent whatever its trigger.
        prefs.setToken("pba_test");
        prefs.setCalendarShown(5, false);
        long now = System.currentTimeMillis();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JSONArray events = new JSONArray(), occs = new JSONArray();
        // titre, début depuis maintenant (s), durée (s), rappel (min), agenda
        Object[][] cases = {{"Échu", 600, 60, 10, 1}, {"Dans 20 s", 620, 60, 10, 1}, {"Dans 1 min", 660, 60, 10, 1},
                {"Avant la borne", 480, 60, 10, 1}, {"Déjà fini", -40, 10, 0, 1}, {"Masqué", 600, 60, 10, 5}};
        for (int i = 0; i < cases.length; i++) {
            Object[] c = cases[i];
            long s = now + (int) c[1] * 1000L;
            events.put(new JSONObject().put("id", i + 1).put("title", c[0]).put("reminder", c[3]).put("calendar_id", c[4]));
            occs.put(new JSONObject().put("id", i + 1).put("start", f.format(new Date(s)))
                    .put("end", f.format(new Date(s + (int) c[2] * 1000L))));
        }
        Store.I.apply(new JSONObject().put("events", events).put("occurrences", occs));
        prefs.setLastReminderCheck(now - 60000);
        Reminders.fire(ctx);
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(notifications()).getAllNotifications())
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(new HashSet<>(Arrays.asList("🔔 Échu", "🔔 Dans 20 s")), new HashSet<>(titles));
        // The bound moves to half a minute ahead of the time fire ran, so a second call right away
        // finds nothing new.
        assertTrue(prefs.lastReminderCheck() >= now + 30000 && prefs.lastReminderCheck() <= System.currentTimeMillis() + 30000);
        notifications().cancelAll();
        Reminders.fire(ctx);
        assertEquals(0, shadowOf(notifications()).size());
        // Journée entière d'hier finie à minuit : terminée, pas de rappel.
        Store.I.apply(new JSONObject().put("events", new JSONArray().put(new JSONObject().put("id", 9).put("title", "Hier")
                .put("all_day", true).put("reminder", 0).put("calendar_id", 1))).put("occurrences", new JSONArray()
                .put(new JSONObject().put("id", 9).put("start", Ui.isoDay(Ui.addDays(now, -1)) + " 00:00:00")
                        .put("end", Ui.isoDay(now) + " 00:00:00"))));
        // The bound is two days back, so this all-day occurrence's trigger falls inside the
        // window, and only its end at midnight keeps it silent.
        prefs.setLastReminderCheck(Ui.addDays(now, -2));
        Reminders.fire(ctx);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void notifsTellWhetherRemindersShowAndWhyNot() {
        // Each check changes one setting and expects its own message: no permission, notifications
        // turned off for the app, then the reminder channel set to IMPORTANCE_NONE.
        assertFalse(Notifs.visible(ctx));
        assertEquals(S.t(R.string.s_notifications_non_autorisees_les_rap), Notifs.problem(ctx));
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Notifs.visible(ctx));
        shadowOf(notifications()).setNotificationsEnabled(false);
        assertFalse(Notifs.visible(ctx));
        assertEquals(S.t(R.string.s_notifications_de_ixtedor_agenda_des), Notifs.problem(ctx));
        shadowOf(notifications()).setNotificationsEnabled(true);
        NotificationChannel off = notifications().getNotificationChannel(Notifs.CHANNEL);
        off.setImportance(NotificationManager.IMPORTANCE_NONE);
        // The channel object is changed and submitted again with createNotificationChannel, so the
        // manager holds the new importance.
        notifications().createNotificationChannel(off);
        assertFalse(Notifs.visible(ctx));
        assertEquals(S.t(R.string.s_le_canal_rappels_de_rendez), Notifs.problem(ctx));
    }

    @Test
    public void prefsDefaultsAndBounds() {
        assertEquals(Prefs.VIEW_PLANNING, prefs.startView());
        prefs.setStartView(Prefs.VIEW_DAY);
        assertEquals(Prefs.VIEW_DAY, prefs.startView());
        // Out-of-range start views such as 3 and -1 read back as VIEW_PLANNING.
        prefs.setStartView(3);
        assertEquals(Prefs.VIEW_PLANNING, prefs.startView());
        prefs.setStartView(-1);
        assertEquals(Prefs.VIEW_PLANNING, prefs.startView());
        assertEquals(Prefs.SHARE_PRIVATE, prefs.share());
        // An unknown share value reads back as SHARE_PRIVATE.
        prefs.setShare("tout le monde");
        assertEquals(Prefs.SHARE_PRIVATE, prefs.share());
        assertEquals(new HashSet<>(Arrays.asList(Prefs.SHARE_PRIVATE)), prefs.shareOptions());
        // SHARE_PRIVATE stays among the share options even when it is not in the set saved.
        prefs.setShareOptions(new HashSet<>(Arrays.asList(Prefs.SHARE_FOYER)));
        assertEquals(new HashSet<>(Arrays.asList(Prefs.SHARE_PRIVATE, Prefs.SHARE_FOYER)), prefs.shareOptions());
        // Without any saved value, the default reminder is 15 minutes and every switch checked
        // here reads true.
        assertEquals(15, prefs.defaultReminder());
        assertTrue(prefs.reminders() && prefs.birthdayReminders() && prefs.backgroundSync());
        assertTrue(prefs.showBirthdays() && prefs.showOtherShared() && prefs.monthColumns() && prefs.fortnight());
    }
}
