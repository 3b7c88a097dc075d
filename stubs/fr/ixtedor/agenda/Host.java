/*
 * The host's part (Robolectric stands in for Android): what a user and the system do to the app
 * from outside, for the start and the tests alike. It runs the main looper while the app's own
 * threads work, finds views by their text as a user would, prints a screen's texts and draws it
 * to a PNG.
 */
package fr.ixtedor.agenda;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {
    private Host() {}

    /** Runs what the app posted to the main thread. */
    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds (the app's threads go on meanwhile). */
    public static boolean waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /** Runs the main looper until the app's own threads ("ixtedor-…") have ended. */
    public static boolean settle() {
        boolean done = waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("ixtedor-")), 10000);
        idle();
        return done;
    }

    /**
     * Taps row `pos` of a widget's list as the launcher does: the list is filled from its
     * RemoteViewsService factory, each row marked as a collection item, laid out, and the row
     * clicked, so its fill-in intent goes through the list's PendingIntent template.
     */
    public static void tapRow(View widget, int listId, RemoteViewsService.RemoteViewsFactory f, int pos) {
        ListView list = widget.findViewById(listId);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return f.getCount(); }
            @Override public Object getItem(int i) { return null; }
            @Override public long getItemId(int i) { return f.getItemId(i); }
            @Override public View getView(int i, View old, ViewGroup parent) {
                RemoteViews r = f.getViewAt(i);
                r.addFlags(2);   // RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD
                return r.apply(parent.getContext(), parent);
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
        list.performItemClick(list.getChildAt(pos), pos, f.getItemId(pos));
        idle();
    }

    /** Places a widget of `kind` on the home screen, as the launcher does, and lets it draw. */
    public static int place(Class<? extends AppWidgetProvider> kind, int layout) {
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(kind, layout);
        settle();
        return id;
    }

    /** The widget's views as the launcher shows them. */
    public static View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
    }

    /** Taps a view of the widget, then lets the app's threads end. */
    public static void tapWidget(int id, int view) {
        widget(id).findViewById(view).performClick();
        settle();
    }

    /** A widget list's rows, as the launcher asks the list's RemoteViewsService for them. */
    public static RemoteViewsService.RemoteViewsFactory rows(Class<? extends RemoteViewsService> service, int id) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(service, in).create().get().onGetViewFactory(in);
        f.onDataSetChanged();
        return f;
    }

    /** The shown texts of a view tree, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first shown view whose text is exactly `text` (or starts with it), else null. */
    public static TextView withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().startsWith(text)) return (TextView) v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** The first shown view of a class, else null. */
    public static <T extends View> T first(View v, Class<T> cls) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = first(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        return null;
    }

    /** Taps the shown view whose text starts with `text` (the touch goes to it or, as on a screen, to the clickable view around it). */
    public static void tap(View root, String text) {
        View v = withText(root, text);
        if (v == null) throw new AssertionError("Nothing to tap: " + text + " in " + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Draws the view tree into a PNG (NATIVE graphics). */
    public static void png(View root, File f) throws Exception {
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFFFFFF);
        root.draw(new Canvas(b));
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
