/*
 * Computes reminder times from cached occurrences and drives a single wake-up alarm. schedule()
 * finds the earliest trigger after the stored check bound and sets the alarm for it. fire() shows
 * every trigger between that bound and 30 s from now, then moves the bound forward. The receiver
 * calls fire() and then schedule(). The stored bound means each trigger is notified at most once,
 * and triggers at or before it are never scheduled again.
 */
package fr.ixtedor.agenda;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Rappels de rendez-vous : alarme native exacte (ou, sans autorisation,
 * setAndAllowWhileIdle) calculée d'après le cache. `last_reminder_check` marque
 * la borne jusqu'à laquelle les rappels ont déjà été traités.
 */
final class Reminders {
    private Reminders() {}

    /**
     * Fixed request code: every call builds the same PendingIntent, so setting it again replaces
     * the one pending alarm instead of adding another.
     */
    private static final int REQ_ALARM = 71;
    // L'anniversaire n'a pas d'heure : rappel à 09:00 du jour.
    private static final long BIRTHDAY_HOUR = 9 * 3600000L;

    /** Instant de déclenchement réel d'une occurrence (-1 = aucun rappel) :
     *  anniversaire = 09:00 du jour N semaines avant ; timé = start − delta_min ;
     *  all-day → 09:00 − delta_min. */
    static long triggerOf(Prefs prefs, Model.Occ occ) {
        if (occ.ev.birthday()) {
            if (!prefs.birthdayReminders() || occ.ev.birthdayReminder < 0) return -1;
            // Birthday reminders count in weeks. With birthdayReminder 1 and a birthday on the
            // 20th, the trigger is 09:00 on the 13th; 0 means 09:00 on the day itself.
            return Ui.addDays(Ui.startOfDay(occ.start), -occ.ev.birthdayReminder * 7) + BIRTHDAY_HOUR;
        }
        if (occ.ev.reminder < 0) return -1;
        // All-day events are anchored at 09:00 on their first day, so a 60-minute reminder fires
        // at 08:00. A timed event at 10:00 with a 15-minute reminder fires at 09:45.
        long anchor = occ.ev.allDay ? Ui.startOfDay(occ.start) + BIRTHDAY_HOUR : occ.start;
        return anchor - occ.ev.reminder * 60_000L;
    }

    private static PendingIntent alarmIntent(Context c) {
        return PendingIntent.getBroadcast(c, REQ_ALARM,
                new Intent(c, ReminderReceiver.class).setAction(ReminderReceiver.ACTION),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Re-planifie d'après le cache : prochain déclenchement strictement après
     *  last_reminder_check. */
    static synchronized void schedule(Context c) {
        c = c.getApplicationContext();
        Prefs prefs = new Prefs(c);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = alarmIntent(c);
        // With reminders off or no token, any pending alarm is cancelled.
        if (!prefs.reminders() || !prefs.hasToken()) { am.cancel(pi); return; }

        long now = System.currentTimeMillis();
        long checked = prefs.lastReminderCheck();
        // On the first run the bound starts at now, so reminders from the past are not set off.
        if (checked <= 0) { checked = now; prefs.setLastReminderCheck(checked); }

        Store s = Store.I;
        s.loadCache(c);
        long next = Long.MAX_VALUE;
        synchronized (s) {
            for (Model.Occ o : s.occs) {
                if (!Store.shown(prefs, o.ev)) continue;
                long trig = triggerOf(prefs, o);
                // The comparison is strict, so a trigger at exactly the bound was already handled
                // by fire() and is not scheduled again.
                if (trig > checked && trig < next) next = trig;
            }
        }
        if (next == Long.MAX_VALUE) { am.cancel(pi); return; }   // rien à venir

        // A trigger later than the bound but already in the past is set 1 s ahead, so it still
        // fires soon.
        if (next < now) next = now + 1000;   // en retard (jamais tiré) : dans 1 s
        try {
            if (Notifs.exactAlarms(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            }
        } catch (SecurityException e) {
            // alarme exacte refusée : repli non exact
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
        }
    }

    /** Déclenchement de l'alarme : notifie les rendez-vous non terminés dont le
     *  rappel tombe entre last_reminder_check et now + 30 s, puis avance la borne
     *  à now + 30 s. */
    static synchronized void fire(Context c) {
        c = c.getApplicationContext();
        Prefs prefs = new Prefs(c);
        if (!prefs.reminders() || !prefs.hasToken()) return;

        long now = System.currentTimeMillis();
        // The 30 s look-ahead also covers triggers that are only slightly early, which an inexact
        // alarm can cause.
        long upper = now + 30_000;
        long lower = prefs.lastReminderCheck();
        if (lower <= 0) lower = now;   // 1er fire sans passage par schedule : pas de rétroaction

        Store s = Store.I;
        s.loadCache(c);
        List<Model.Occ> due = new ArrayList<>();
        synchronized (s) {
            for (Model.Occ o : s.occs) {
                if (!Store.shown(prefs, o.ev)) continue;
                long trig = triggerOf(prefs, o);
                if (trig > lower && trig <= upper
                        && (o.ev.allDay ? o.end > Ui.startOfDay(now) : o.end >= now)) {
                    due.add(o);
                }
            }
        }
        // The bound moves forward before notifying, so the next schedule() looks only after now +
        // 30 s.
        prefs.setLastReminderCheck(upper);
        for (Model.Occ occ : due) Notifs.showReminder(c, occ);
    }
}
