/*
 * Draws and drives a home-screen calendar widget that shows one or two months side by side. Each
 * render reads cached data, so the first draw never waits on the network. Background threads then
 * refresh the cache or load a missing month and call redraw, which rebuilds the views and notifies
 * both list adapters. A per-instance month offset kept through CalPro is changed by the broadcast
 * actions handled in onReceive, and every other read goes through month().
 */
package fr.ixtedor.agenda;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Widget "Calendrier Pro" : 1 ou 2 mois affichés à la fois selon la largeur,
 * avec en-têtes des postes et une ligne par jour. Utilise les données déjà
 * dans le cache de l'application, puis rafraîchit en arrière-plan.
 *
 * <p>Chaque instance a son propre décalage de mois mémorisé ({@link CalPro}) :
 * les boutons font avancer/reculer, un toucher sur le titre revient au mois
 * courant.</p>
 */
public class CalendarProWidget extends AppWidgetProvider {

    /**
     * Each action string is also embedded in the data URI built by broadcast(), so it keeps each
     * button's PendingIntent distinct.
     */
    static final String A_PREV = "fr.ixtedor.agenda.calpro.PREV";
    static final String A_NEXT = "fr.ixtedor.agenda.calpro.NEXT";
    static final String A_TODAY = "fr.ixtedor.agenda.calpro.TODAY";
    static final String A_REFRESH = "fr.ixtedor.agenda.calpro.REFRESH";

    /** Epoch du mois affiché pour la colonne {@code col} (0 = gauche). */
    static long month(Context c, int id, int col) {
        // Setting day 1 before adding months keeps the add from clamping, for example from 31 Jan
        // to 28 Feb. So the result is always the first of the target month. With offset -1 and col
        // 1, the current month is shown in the right column.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, CalPro.offset(c, id) + col);
        return Ui.startOfDay(cal.getTimeInMillis());
    }

    /**
     * The left column, i.e. the base month for the current offset.
     */
    static long month(Context c, int id) { return month(c, id, 0); }

    /** Taille du widget modifiée par l'utilisateur → recalcule le rendu. */
    @Override public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
        // The new size can switch between one and two months or between fit rows and scrolling
        // lists, so the whole layout is rebuilt, not only the data.
        redraw(ctx, id);
    }

    /**
     * Drops the saved per-instance settings of removed widgets so their ids leave no stale offset
     * behind.
     */
    @Override public void onDeleted(Context ctx, int[] ids) { CalPro.forget(ctx, ids); }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The cached render is pushed before any network work, so the widget shows something even
        // if the refresh below fails or is skipped.
        for (int id : ids) Trial.push(context, manager, id, build(context, id));
        // Rafraîchissement silencieux du cache au passage — jamais de message
        // (ce n'est pas une action demandée par l'utilisateur).
        final Context app = context.getApplicationContext();
        // With no token, only the cached render stays.
        if (!new Prefs(app).hasToken()) return;
        new Thread(() -> {
            Store.I.refresh(app);
            // Redraws every instance, not only the ids passed in, once the refreshed cache is in
            // place.
            updateAll(app);
        }, "ixtedor-calpro").start();
    }

    /** Recalcule et pousse le rendu + notifie la liste sur une seule instance. */
    static void redraw(Context ctx, int id) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // Rebuilding the RemoteViews alone does not make list-mode adapters reload, hence the
        // explicit notifications below.
        Trial.push(ctx, mgr, id, build(ctx, id));
        // On notifie les deux listes.
        mgr.notifyAppWidgetViewDataChanged(id, R.id.cp_list);
        // Both lists are notified even when only one month column is active.
        mgr.notifyAppWidgetViewDataChanged(id, R.id.cp_list2);
    }

    static void updateAll(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, CalendarProWidget.class));
        // Guards against a host returning null when no instance is placed.
        if (ids == null) return;
        for (int id : ids) redraw(c, id);
    }

    private static PendingIntent broadcast(Context c, int id, String action, int req) {
        // Données distinctes par widget ET par action : sinon les
        // PendingIntent partageraient le même discriminant (data) et un clic
        // sur un bouton pourrait être confondu avec un autre.
        Intent in = new Intent(c, CalendarProWidget.class).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // PendingIntent matching ignores extras, so without a distinct data URI two widgets or two
        // buttons could resolve to the same intent.
        in.setData(Uri.parse("ixtedor-calpro://widget/" + id + "/" + action));
        // The request code is spread by id. Widget 7 with req 2 (next) gives 72, leaving 75 and 76
        // free for the activity intents made in build.
        return PendingIntent.getBroadcast(c, req + id * 10, in,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static RemoteViews build(Context c, int id) {
        Bundle opts = AppWidgetManager.getInstance(c).getAppWidgetOptions(id);
        int minW = size(opts, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        // Missing values fall back in a chain: minW defaults to 250, maxW to minW, maxH to 250,
        // minH to maxH.
        int maxW = size(opts, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minW);
        int maxH = size(opts, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250);
        int minH = size(opts, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, maxH);
        // PAYSAGE = largeur max / hauteur min ; PORTRAIT = largeur min /
        // hauteur max. Repli sur minW/maxH si l'hôte ne les renseigne pas.
        // Le launcher applique lui-même la bonne selon son orientation.
        return new RemoteViews(
                build(c, id, maxW, minH),   // paysage
                build(c, id, minW, maxH));  // portrait
    }

    private static int size(Bundle opts, String key, int def) {
        int v = opts != null ? opts.getInt(key, 0) : 0;
        // Zero or a missing key counts as absent, so a host reporting 0 never yields a zero-size
        // layout.
        return v > 0 ? v : def;
    }

    private static RemoteViews build(Context c, int id, int w, int h) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_calpro);
        Prefs p = new Prefs(c);

        // ── Thème + transparence ──────
        WStyle st = new WStyle(c, CalPro.theme(c, id), CalPro.transparency(c, id));
        st.frame(v);

        Store.I.loadCache(c);
        // The threshold is inclusive: 480 dp gives two months, 479 gives one.
        int months = w >= 480 ? 2 : 1;
        // Team headers need both a token and at least one configured column.
        boolean team = p.hasToken() && !CalendarProService.columns(c, id).isEmpty();
        // Hauteur dispo pour tenir 31 lignes : en-tête (~36dp) + titres de mois
        // + bandeau des noms de postes.
        int avail = h - 36 - (months == 2 ? 15 : 0) - (team ? 13 : 0);
        float rowDp = avail / 31f;
        // Fit mode needs the per-widget option, rows of at least 10 dp and a token. Otherwise each
        // column falls back to a scrolling list.
        boolean fit = CalPro.fit(c, id) && rowDp >= 10 && p.hasToken();

        long month = month(c, id);
        long month2 = month(c, id, 1);
        v.setTextViewText(R.id.cp_title, months == 1
                ? Ui.monthTitle(month)
                : Ui.monthTitle(month) + " – " + Ui.monthTitle(month2));
        st.texts(v, R.id.cp_title, R.id.cp_name1, R.id.cp_name2);
        st.chips(v, R.id.cp_prev, R.id.cp_next, R.id.cp_refresh, R.id.cp_gear);
        st.buttons(v, R.id.cp_add);
        // Texte des boutons teinté de l'accent du widget.
        int ac = st.accent;
        v.setTextColor(R.id.cp_prev, ac); v.setTextColor(R.id.cp_next, ac); v.setTextColor(R.id.cp_refresh, ac);
        // Engrenage et message vide : en sourdine.
        st.muteds(v, R.id.cp_gear, R.id.cp_empty);
        // Boutons masqués dans les tailles trop étroites (libère la barre).
        WStyle.show(v, R.id.cp_refresh, w >= 200);
        WStyle.show(v, R.id.cp_add, w >= 150);
        WStyle.sizeSp(v, R.id.cp_title, w >= 200 ? 14 : 12);
        // The hint is cleared once a token exists, so the empty view only explains the missing
        // setup.
        v.setTextViewText(R.id.cp_empty, p.hasToken()
                ? "" : S.t(R.string.s_ouvrez_d_abord_l_application));

        // Ouvrir une journée depuis la liste : modèle de pending-intent.
        int tplFlags = (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)
                | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent tpl = PendingIntent.getActivity(c, id * 10 + 6,
                new Intent(c, DayActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .setData(Uri.parse("ixtedor-calpro://list/" + id)),
                tplFlags);

        int[] cols = {R.id.cp_col1, R.id.cp_col2};
        int[] names = {R.id.cp_name1, R.id.cp_name2};
        int[] rows = {R.id.cp_rows1, R.id.cp_rows2};
        int[] lists = {R.id.cp_list, R.id.cp_list2};
        int[] heads = {R.id.cp_heads1, R.id.cp_heads2};
        // Dates sous les noms des postes : un bandeau par colonne.
        int[] hdate = {R.id.cp_hdate1, R.id.cp_hdate2};
        // Bandeau de fin ; selon Shifts.afterDate, un seul des deux bandeaux
        // est rempli, l'autre reste vide.
        int[] hend = {R.id.cp_hend1, R.id.cp_hend2};
        for (int col = 0; col < 2; col++) {
            boolean active = col < months;
            WStyle.show(v, cols[col], active);
            if (!active) continue;
            long mo = month(c, id, col);
            v.setTextViewText(names[col], Ui.monthTitle(mo));
            WStyle.show(v, names[col], months == 2);
            WStyle.show(v, rows[col], fit);
            WStyle.show(v, lists[col], !fit);
            // Rows are cleared first because the same container is refilled on every build.
            v.removeAllViews(rows[col]);

            WStyle.show(v, heads[col], team);
            List<Shifts.Member> cs = CalendarProService.columns(c, id);
            List<Shifts.Member> none = new ArrayList<>();
            // Shifts.afterDate picks which band gets the columns. The other gets an empty list, so
            // the names appear either under the date or at the end of the row.
            ShiftViews.remoteHead(c, v, hdate[col], team && Shifts.afterDate ? cs : none,
                    R.layout.widget_calpro_shift);
            ShiftViews.remoteHead(c, v, hend[col], team && !Shifts.afterDate ? cs : none,
                    R.layout.widget_calpro_shift);

            if (fit) {
                // Ajustement : 31 lignes fixes, texte redimensionné pour tout
                // faire tenir dans la hauteur ; les lignes au-delà du mois
                // restent invisibles.
                float size = Math.max(7.5f, Math.min(12f, rowDp * 0.64f));
                List<CalendarProService.Day> days = CalendarProService.days(c, id, mo);
                for (int i = 0; i < 31; i++) {
                    RemoteViews row = new RemoteViews(c.getPackageName(),
                            R.layout.widget_calpro_fit);
                    // All 31 rows are always added. Rows past the month's last day stay INVISIBLE
                    // rather than GONE, so every row keeps the same height in short months.
                    if (i < days.size()) {
                        CalendarProService.Day d = days.get(i);
                        CalendarProService.fill(c, id, row, d, size);
                        // Every row shares request code 0, so the ISO day in the data URI is what
                        // keeps each day's PendingIntent separate.
                        row.setOnClickPendingIntent(R.id.c_root,
                                PendingIntent.getActivity(c, 0,
                                new Intent(c, DayActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        .setData(Uri.parse("ixtedor-calpro://fit/" + id
                                                + "/" + Ui.isoDay(d.day)))
                                        .putExtra("open_day_ms", d.day),
                                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                    } else row.setViewVisibility(R.id.c_line, View.INVISIBLE);
                    v.addView(rows[col], row);
                }
                // Fit mode draws from the cache right away. This thread fetches the month if
                // needed and redraws when it arrives.
                loadMonth(c.getApplicationContext(), id, mo);
                continue;
            }
            Intent svc = new Intent(c, CalendarProService.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .putExtra("column", col);
            // Folding the extras into the data URI makes the intent differ per widget and column,
            // so the host keeps separate adapters for the two lists.
            svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
            v.setRemoteAdapter(lists[col], svc);
            v.setPendingIntentTemplate(lists[col], tpl);
        }

        v.setOnClickPendingIntent(R.id.cp_prev, broadcast(c, id, A_PREV, 1));
        v.setOnClickPendingIntent(R.id.cp_next, broadcast(c, id, A_NEXT, 2));
        // Un simple toucher sur le titre revient au mois courant.
        v.setOnClickPendingIntent(R.id.cp_title, broadcast(c, id, A_TODAY, 3));
        v.setOnClickPendingIntent(R.id.cp_refresh, broadcast(c, id, A_REFRESH, 4));
        v.setOnClickPendingIntent(R.id.cp_add, PendingIntent.getActivity(c, id * 10 + 5,
                new Intent(c, QuickAddActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        v.setOnClickPendingIntent(R.id.cp_gear, WBase.pendingFor(c, CalendarProConfigure.class, id));
        return v;
    }

    /** Charge le détail d'un mois absent du cache, puis redessine. */
    private static void loadMonth(Context app, int id, long start) {
        new Thread(() -> {
            // A redraw happens only when ensureMonth reports true. Otherwise the thread ends
            // without touching the widget, so this build/load cycle does not repeat.
            if (Store.I.ensureMonth(app, start)) redraw(app, id);
        }, "ixtedor-calpro-month").start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets the standard widget broadcasts still reach onUpdate, onDeleted
        // and onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) return;
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (A_PREV.equals(action) || A_NEXT.equals(action) || A_TODAY.equals(action)) {
            // Navigation needs a concrete instance, because the offset is stored per widget.
            if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return;
            // Par widget : seuls les mois de CETTE instance avancent.
            int o = A_TODAY.equals(action) ? 0 : CalPro.offset(context, id)
                    + (A_NEXT.equals(action) ? 1 : -1);
            CalPro.setOffset(context, id, o);
            redraw(context, id);
        } else if (A_REFRESH.equals(action)) {
            final Context app = context.getApplicationContext();
            // goAsync keeps the broadcast alive while the network refresh runs off the main
            // thread. The finally block releases it even if the refresh throws.
            final PendingResult pend = goAsync();
            new Thread(() -> {
                try {
                    boolean cfg = new Prefs(app).hasToken();
                    // Without a token no refresh is tried and err stays null, so no error toast is
                    // shown and only the offline check and redraw follow.
                    String err = cfg ? Store.I.refresh(app) : null;
                    if (err != null) Ui.toastLater(app, "✗ " + err);
                    else if (Store.I.offline)
                        Ui.toastLater(app, S.t(R.string.s_hors_connexion_copie_locale_affichee));
                    // Every instance is redrawn whatever the outcome, so an error still leaves the
                    // cached view shown.
                    updateAll(app);
                } finally { pend.finish(); }
            }, "ixtedor-calpro").start();
        }
    }
}
