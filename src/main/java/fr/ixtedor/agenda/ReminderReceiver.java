/*
 * A broadcast receiver that reacts only to the reminder alarm's action: it shows due reminders,
 * then sets the next alarm, then refreshes the widgets.
 */
package fr.ixtedor.agenda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reçoit l'alarme de rappel : notifie les rappels échus, replanifie la
 * suivante et rafraîchit les widgets.
 */
public class ReminderReceiver extends BroadcastReceiver {
    static final String ACTION = "fr.ixtedor.agenda.REMINDER";

    @Override public void onReceive(Context c, Intent intent) {
        // Any intent with a different action is ignored.
        if (!ACTION.equals(intent.getAction())) return;
        Reminders.fire(c);        // notifie les alarmes échues puis replanifie
        Reminders.schedule(c);
        AgendaWidget.updateAll(c);
    }
}
