/*
 * Stand-in for the home screen's side of the widgets. A real launcher receives each
 * updateAppWidget and applies it on its own main thread, one after the other; Robolectric's
 * ShadowAppWidgetManager applies it at once on the caller's thread, so the app's background
 * threads would change the same view tree together. Here an update from another thread is posted
 * to the main looper (Host.idle / Host.settle apply it), one from the main thread applies at once.
 */
package fr.ixtedor.agenda.host;

import android.appwidget.AppWidgetManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class Launcher extends ShadowAppWidgetManager {

    @Implementation
    @Override
    protected void updateAppWidget(int id, RemoteViews views) {
        if (Looper.myLooper() == Looper.getMainLooper()) super.updateAppWidget(id, views);
        else new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(id, views));
    }
}
