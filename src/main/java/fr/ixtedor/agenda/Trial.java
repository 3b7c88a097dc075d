/*
 * The account's trial state, told by the server's replies. Not written yet (its own issue): for
 * now the main screen is shown as is and widgets get their views unchanged.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

/** Période d'essai. */
final class Trial {
    private Trial() {}

    static void init(Application app) {}

    static void onResponse(int code, JSONObject json, boolean withToken) {}

    static View wrap(Activity a, View content) { return content; }

    static void refreshBanner() {}

    static void push(Context c, AppWidgetManager manager, int id, RemoteViews views) {
        manager.updateAppWidget(id, views);
    }
}
