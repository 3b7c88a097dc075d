/*
 * The agenda widget's provider. Each instance shows a header (the day, today's count), the
 * initials of the shown shift members, and a list that AgendaWidgetService fills with either the
 * upcoming appointments or one row a day: the mode, kept per widget, that w_mode switches. ⟳
 * refreshes the agenda then redraws, + opens quick add, the gear opens that widget's settings
 * (CalendarProConfigure: theme, transparency, calendars shown, shifts). The list's template follows the mode, and
 * the tapped row's fill-in completes it: an appointment opens in the editor, a day in the app.
 * Unlinked, the list stays empty and shows the hint to open the app. updateAll redraws the
 * widgets of both kinds after any change; items, monthDays and columns feed the rows.
 */
package fr.ixtedor.agenda;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Widget agenda. */
public class AgendaWidget extends AppWidgetProvider {

    static final String A_REFRESH = "fr.ixtedor.agenda.agenda.REFRESH";
    static final String A_MODE = "fr.ixtedor.agenda.agenda.MODE";

    /** Jours montrés en mode « un jour par rangée ». */
    private static final int DAYS = 31;

    /** Une rangée du mode « un jour par rangée ». */
    static final class Day {
        long day;
        List<Model.Occ> occs = new ArrayList<>();
    }

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) redraw(c, id);
    }

    /** Tous les widgets, des deux sortes : leurs appelants veulent dire « les widgets ». */
    static void updateAll(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        for (int id : m.getAppWidgetIds(new ComponentName(c, AgendaWidget.class))) redraw(c, id);
        CalendarProWidget.updateAll(c);
    }

    /** Pousse le rendu et fait relire la liste. */
    private static void redraw(Context c, int id) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        Trial.push(c, m, id, build(c, id));
        m.notifyAppWidgetViewDataChanged(id, R.id.w_list);
    }

    private static RemoteViews build(Context c, int id) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_agenda);
        Prefs p = new Prefs(c);
        WStyle st = WStyle.of(c, id);
        int mode = WStyle.mode(c, id);
        st.frame(v);
        Store.I.loadCache(c);

        long now = System.currentTimeMillis();
        v.setTextViewText(R.id.w_title, Ui.capitalize(Ui.longDay(now)));
        int today = visible(c, id, Store.I.day(p, now)).size();
        v.setTextViewText(R.id.w_count, !p.hasToken() ? "" : today == 0 ? S.t(R.string.s_rien_aujourd_hui)
                : S.t(R.string.s_rendez_vous_aujourd_hui) + " : " + today);
        // Le bouton montre l'autre mode : les jours depuis la liste, la liste depuis les jours.
        v.setTextViewText(R.id.w_mode, mode == 1 ? "☰" : "▦");
        st.texts(v, R.id.w_title);
        st.muteds(v, R.id.w_count, R.id.w_empty, R.id.pbw_gear);
        st.chips(v, R.id.w_mode, R.id.w_refresh, R.id.pbw_gear);
        st.buttons(v, R.id.w_add);
        v.setTextColor(R.id.w_mode, st.accent);
        v.setTextColor(R.id.w_refresh, st.accent);

        // Initiales au-dessus des cercles : après la date en mode jours quand le serveur le
        // demande, sinon en fin de rangée comme dans la liste.
        List<Shifts.Member> cols = columns(c, id);
        List<Shifts.Member> none = new ArrayList<>();
        boolean atDate = mode == 1 && Shifts.afterDate;
        ShiftViews.remoteHead(c, v, R.id.w_hdate, atDate ? cols : none, R.layout.widget_shift_cell);
        ShiftViews.remoteHead(c, v, R.id.w_hend, atDate ? none : cols, R.layout.widget_shift_cell);

        Intent svc = new Intent(c, AgendaWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Une adresse par widget : l'hôte garde un adaptateur par liste.
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        v.setRemoteAdapter(R.id.w_list, svc);
        v.setEmptyView(R.id.w_list, R.id.w_empty);
        v.setTextViewText(R.id.w_empty, S.t(p.hasToken()
                ? R.string.s_aucun_rendez_vous_a_venir : R.string.s_ouvrez_l_application_pour_la));
        // Modèle des rangées : un rendez-vous (id, occ) s'ouvre dans l'éditeur, un jour
        // (open_day_ms) dans l'appli.
        Intent open = new Intent(c, mode == 1 ? MainActivity.class : EventEditActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setData(Uri.parse("ixtedor-agenda://list/" + id));
        v.setPendingIntentTemplate(R.id.w_list, PendingIntent.getActivity(c, id, open,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        v.setOnClickPendingIntent(R.id.w_mode, broadcast(c, id, A_MODE));
        v.setOnClickPendingIntent(R.id.w_refresh, broadcast(c, id, A_REFRESH));
        v.setOnClickPendingIntent(R.id.w_add, WBase.pendingFor(c, QuickAddActivity.class, id));
        v.setOnClickPendingIntent(R.id.pbw_gear, WBase.pendingFor(c, CalendarProConfigure.class, id));
        return v;
    }

    private static PendingIntent broadcast(Context c, int id, String action) {
        // L'action dans la donnée : un PendingIntent distinct par widget et par bouton.
        Intent in = new Intent(c, AgendaWidget.class).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .setData(Uri.parse("ixtedor-agenda://widget/" + id + "/" + action));
        return PendingIntent.getBroadcast(c, id, in, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context c, Intent in) {
        super.onReceive(c, in);
        String action = in.getAction();
        int id = in.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (A_MODE.equals(action)) {
            WStyle.setMode(c, id, WStyle.mode(c, id) == 1 ? 0 : 1);
            redraw(c, id);
        } else if (A_REFRESH.equals(action)) {
            final Context app = c.getApplicationContext();
            final PendingResult pend = goAsync();
            new Thread(() -> {
                try {
                    String err = Store.I.refresh(app);
                    if (err != null) Ui.toastLater(app, "✗ " + err);
                    else if (Store.I.offline)
                        Ui.toastLater(app, S.t(R.string.s_hors_connexion_copie_locale_affichee));
                    updateAll(app);
                } finally { pend.finish(); }
            }, "ixtedor-agenda-widget").start();
        }
    }

    /** Les prochains rendez-vous, selon les réglages de l'appli puis ceux du widget. */
    static List<Model.Occ> items(Context c, int id) {
        Store.I.loadCache(c);
        List<Model.Occ> out = visible(c, id, Store.I.upcoming(new Prefs(c), Integer.MAX_VALUE));
        return out.size() > 50 ? out.subList(0, 50) : out;
    }

    /**
     * Ce que les réglages du widget laissent voir, comme dans le widget mois : "b" masque les
     * anniversaires, "o" les rendez-vous sans agenda, l'id d'un agenda ses rendez-vous.
     */
    private static List<Model.Occ> visible(Context c, int id, List<Model.Occ> occs) {
        Set<String> hidden = CalPro.hidden(c, id);
        occs.removeIf(o -> hidden.contains(o.ev.birthday() ? "b"
                : o.ev.calendarId == 0 ? "o" : String.valueOf(o.ev.calendarId)));
        return occs;
    }

    /** Une rangée par jour, d'aujourd'hui aux semaines qui viennent. */
    static List<Day> monthDays(Context c, int id) {
        List<Day> out = new ArrayList<>();
        Prefs p = new Prefs(c);
        // Sans compte lié, aucune rangée : la liste vide laisse voir l'invite.
        if (!p.hasToken()) return out;
        Store.I.loadCache(c);
        long d = Ui.startOfDay(System.currentTimeMillis());
        for (int i = 0; i < DAYS; i++, d = Ui.addDays(d, 1)) {
            Day row = new Day();
            row.day = d;
            row.occs = visible(c, id, Store.I.day(p, d));
            out.add(row);
        }
        return out;
    }

    /** Les membres dont les postes sont montrés (masquables dans les réglages du widget). */
    static List<Shifts.Member> columns(Context c, int id) { return CalendarProService.columns(c, id); }
}
