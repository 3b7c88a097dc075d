/*
 * The look of a home-screen widget from its theme and transparency: the text, muted and accent
 * colours, and the frame, chip and button backgrounds of the theme (pbw_bg_<theme>_<step>,
 * pbw_chip_<theme>, pbw_btn_<theme>). The static helpers set visibility and text sizes on
 * RemoteViews; of, mode and density read one agenda widget's settings, setMode keeps its mode.
 */
package fr.ixtedor.agenda;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/** Style d'un widget : thème (auto, clair, sombre, anthracite) et transparence. */
final class WStyle {
    final int text, muted, accent;
    final boolean dark;
    private final String name;
    private final int step;
    private final Context ctx;

    WStyle(Context c, int theme, int transparency) {
        ctx = c.getApplicationContext();
        // Auto : le mode nuit du système décide entre clair et sombre.
        if (theme == 0) {
            int night = c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            theme = night == Configuration.UI_MODE_NIGHT_YES ? 2 : 1;
        }
        dark = theme != 1;
        name = theme == 3 ? "anth" : theme == 2 ? "dark" : "light";
        text = theme == 3 ? 0xFFF4F4F5 : dark ? 0xFFE8EAED : 0xFF202124;
        muted = theme == 3 ? 0xFFA1A1AA : dark ? 0xFF9AA0A6 : 0xFF5F6368;
        accent = theme == 3 ? 0xFFFBBF24 : dark ? 0xFF8AB4F8 : 0xFF1D4ED8;
        // Un fond par pas de 10 % : 0 opaque … 9 presque transparent.
        step = Math.max(0, Math.min(9, transparency / 10));
    }

    private int drawable(String n) {
        return ctx.getResources().getIdentifier(n, "drawable", ctx.getPackageName());
    }

    /** Le fond du cadre (pbw_frame). */
    void frame(RemoteViews v) {
        v.setInt(R.id.pbw_frame, "setBackgroundResource", drawable("pbw_bg_" + name + "_" + step));
    }

    void texts(RemoteViews v, int... ids) { for (int id : ids) v.setTextColor(id, text); }

    void muteds(RemoteViews v, int... ids) { for (int id : ids) v.setTextColor(id, muted); }

    void chips(RemoteViews v, int... ids) {
        for (int id : ids) v.setInt(id, "setBackgroundResource", drawable("pbw_chip_" + name));
    }

    void buttons(RemoteViews v, int... ids) {
        for (int id : ids) v.setInt(id, "setBackgroundResource", drawable("pbw_btn_" + name));
    }

    static void show(RemoteViews v, int id, boolean on) { v.setViewVisibility(id, on ? View.VISIBLE : View.GONE); }

    static void sizeDp(RemoteViews v, int id, float dp) { v.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_DIP, dp); }

    static void sizeSp(RemoteViews v, int id, float sp) { v.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, sp); }

    /** Le style du widget `id` (thème et transparence réglés via CalPro). */
    static WStyle of(Context c, int id) { return new WStyle(c, CalPro.theme(c, id), CalPro.transparency(c, id)); }

    /** Mode du widget agenda : 0 liste des rendez-vous, 1 une rangée par jour. */
    static int mode(Context c, int id) {
        return c.getApplicationContext().getSharedPreferences("ixtedor_agenda", Context.MODE_PRIVATE)
                .getInt("aw_" + id + "_mode", 0);
    }

    static void setMode(Context c, int id, int mode) {
        c.getApplicationContext().getSharedPreferences("ixtedor_agenda", Context.MODE_PRIVATE)
                .edit().putInt("aw_" + id + "_mode", mode).apply();
    }

    /** Densité 1 à 3 selon la hauteur du widget. */
    static int density(Context c, int id) {
        Bundle o = AppWidgetManager.getInstance(c).getAppWidgetOptions(id);
        int h = o == null ? 0 : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        if (h <= 0) return 2;
        return h < 150 ? 1 : h < 300 ? 2 : 3;
    }
}
