/*
 * Gathers the app's notification handling around one high-importance reminders channel. visible
 * and problem walk the same checks in the same order: runtime permission, app-level enabling, then
 * channel importance. problem assumes visible has already failed, so when the first two checks
 * pass it reports the channel. fix and askOnceIfNeeded share the "notif_asked" flag in the "ui"
 * preferences so the system prompt is not repeated, and fix falls back to settings screens.
 * showReminder posts only when visible passes, and tapping the notification opens the occurrence
 * in EventEditActivity.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/** Notification channel, runtime permission, settings shortcuts and reminder posting. */
final class Notifs {

    private Notifs() {}

    /**
     * Calling createNotificationChannel on an existing id does not reset settings the user
     * changed, so ensureChannel may run repeatedly.
     */
    static final String CHANNEL = "event_reminders";
    /**
     * Request code passed to requestPermissions, used to match the result callback.
     */
    static final int REQ = 61;

    static NotificationManager nm(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Creates the reminders channel at high importance. */
    static void ensureChannel(Context c) {
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, S.t(R.string.s_channel_rappels), NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(S.t(R.string.s_avant_chaque_rendez_vous_de));
        ch.setShowBadge(true);
        ch.enableVibration(true);
        nm(c).createNotificationChannel(ch);
    }

    /** API 33+: posting notifications is a runtime permission. */
    static boolean permissionMissing(Context c) {
        // Below API 33 the permission comes with the install, so it is never reported missing.
        return Build.VERSION.SDK_INT >= 33
                && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED;
    }

    /** Would a posted reminder actually show up? */
    static boolean visible(Context c) {
        if (permissionMissing(c) || !nm(c).areNotificationsEnabled()) {
            return false;
        }
        // The channel is created first so the lookup normally finds it; a null lookup still counts
        // as visible.
        ensureChannel(c);
        NotificationChannel ch = nm(c).getNotificationChannel(CHANNEL);
        return ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** Explains why reminders would not show. */
    static String problem(Context c) {
        if (permissionMissing(c)) {
            return S.t(R.string.s_notifications_non_autorisees_les_rap);
        }
        if (!nm(c).areNotificationsEnabled()) {
            return S.t(R.string.s_notifications_de_ixtedor_agenda_des);
        }
        return S.t(R.string.s_le_canal_rappels_de_rendez);
    }

    /** API 31+: exact alarms need their own permission. */
    static boolean exactAlarms(Context c) {
        if (Build.VERSION.SDK_INT < 31) {
            return true;
        }
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    /** Asks for the permission while it may still be asked, otherwise opens the notification settings. */
    static void fix(Activity a) {
        if (permissionMissing(a)) {
            SharedPreferences p = a.getSharedPreferences("ui", Context.MODE_PRIVATE);
            // Prompts again if the app never asked, or if the system still wants a rationale,
            // meaning a dialog can still appear. After a permanent denial a request would show
            // nothing, so the settings screen opens instead.
            if (!p.getBoolean("notif_asked", false) || a.shouldShowRequestPermissionRationale(
                    android.Manifest.permission.POST_NOTIFICATIONS)) {
                p.edit().putBoolean("notif_asked", true).apply();
                a.requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, REQ);
                return;
            }
        }
        Intent s = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
        // If the app notification settings screen cannot be started, the generic app details
        // screen is opened.
        try {
            a.startActivity(s);
        } catch (RuntimeException e) {
            a.startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + a.getPackageName())));
        }
    }

    /**
     * Opens the exact-alarm grant screen; below API 31 there is nothing to do, and exactAlarms
     * reports true there.
     */
    static void fixExact(Activity a) {
        if (Build.VERSION.SDK_INT < 31) {
            return;
        }
        try {
            a.startActivity(new Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + a.getPackageName())));
        } catch (RuntimeException e) {
            a.startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + a.getPackageName())));
        }
    }

    /** At most one system prompt. */
    static void askOnceIfNeeded(Activity a) {
        if (!permissionMissing(a)) {
            return;
        }
        SharedPreferences p = a.getSharedPreferences("ui", Context.MODE_PRIVATE);
        // The flag is written before the request, so even a dismissed prompt counts as asked.
        if (p.getBoolean("notif_asked", false)) {
            return;
        }
        p.edit().putBoolean("notif_asked", true).apply();
        a.requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, REQ);
    }

    static void showReminder(Context c, Model.Occ o) {
        if (!visible(c)) {
            return;
        }
        ensureChannel(c);
        // The body reads "<relative day> · <time>", with " · 📍 <location>" appended only when a
        // location is set.
        StringBuilder body = new StringBuilder(Ui.relDay(o.start)).append(" · ").append(o.timeLabel(o.start));
        if (o.ev.location != null && !o.ev.location.isEmpty()) {
            body.append(" · 📍 ").append(o.ev.location);
        }
        Intent open = new Intent(c, EventEditActivity.class)
                .putExtra("id", o.ev.id)
                .putExtra("occ", o.startStr)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The occurrence key's hash is both the PendingIntent request code and the notification
        // id. Reposting the same occurrence therefore replaces its notification, and
        // FLAG_UPDATE_CURRENT refreshes the extras. Different occurrences get separate
        // PendingIntents even though they target the same activity.
        int id = o.key().hashCode();
        PendingIntent tap = PendingIntent.getActivity(
                c, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("🔔 " + o.title())
                .setContentText(body.toString())
                .setStyle(new Notification.BigTextStyle().bigText(body.toString()))
                .setColor(o.ev.colorInt())
                .setCategory(Notification.CATEGORY_EVENT)
                .setWhen(o.start)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build();
        nm(c).notify(id, n);
    }
}
