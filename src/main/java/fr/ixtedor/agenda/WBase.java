/*
 * What both home-screen widgets share: the PendingIntent that opens one of the app's screens for
 * one widget instance.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Bases communes des widgets. */
final class WBase {
    private WBase() {}

    /** Ouvre l'écran `activity` pour le widget `id` ; un PendingIntent distinct par widget. */
    static PendingIntent pendingFor(Context c, Class<? extends Activity> activity, int id) {
        Intent in = new Intent(c, activity)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // Les extras ne distinguent pas deux PendingIntent : la donnée, si.
                .setData(Uri.parse("ixtedor-widget://" + activity.getSimpleName() + "/" + id));
        return PendingIntent.getActivity(c, id, in,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
