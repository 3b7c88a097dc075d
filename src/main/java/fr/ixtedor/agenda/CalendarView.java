/*
 * Builds a scrollable calendar inside one vertical LinearLayout that is cleared and refilled on
 * every change. Three fields hold the shared state: the selected day, the day/month flag and a
 * fortnight page counter. Each navigation action changes one of them and calls rebuild, which
 * first redraws at once from what Store.I already holds, then ensures the month data on a
 * background thread and redraws on the main thread only when ensureMonth reports new data. Month
 * mode is either a 6×7 grid with the selected day's events below it, or, when the monthColumns
 * preference is set, one row per day with member columns, covering the whole month or a 14-day
 * window. Day mode lists all-day events, then timed events with a "now" marker.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calendrier mois (grille + rendez-vous du jour sélectionné) ou jour, chargé en arrière-plan.
 * Mois : grille compacte ou mode « colonnes » au choix.
 */
final class CalendarView extends ScrollView {

    /** Appelé quand l'utilisateur choisit un jour (tap). */
    interface DayListener { void onDayChosen(long day); }

    private final Activity activity;
    private final LinearLayout col;
    /**
     * Bound to the main looper so that results of the loading thread are drawn on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Day shown or highlighted. The constructor, select and moveMonth set it through
     * Ui.startOfDay; the other writers assign values already produced by Ui.startOfDay or
     * Ui.addDays, so equality tests against grid days hold.
     */
    private long selected;
    private boolean dayMode;
    private DayListener listener;
    /**
     * Offset of the fortnight window in 14-day steps from today. Only fortnightStart reads it, and
     * switching tabs or tapping the compact title resets it to 0.
     */
    private int page;

    CalendarView(Activity activity) {
        super(activity);
        this.activity = activity;
        // The selection starts on today, normalized like every other day value.
        selected = Ui.startOfDay(System.currentTimeMillis());
        setFillViewport(true);
        col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, 0, 0, Ui.dp(activity, 96));
        // The view holds col as its single child, and setFillViewport lets col stretch to the
        // viewport height, which the weighted rows in column mode need.
        addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    void setDayListener(DayListener l) { this.listener = l; }

    /**
     * Redraws at once and reloads data, because the layout depends on this flag.
     */
    void setDayMode(boolean day) { this.dayMode = day; rebuild(); }

    long selectedDay() { return selected; }

    /**
     * Normalizes any timestamp to its start of day before redrawing, so callers may pass
     * System.currentTimeMillis().
     */
    void select(long day) { selected = Ui.startOfDay(day); rebuild(); }

    private Runnable adder, changed;
    /**
     * add runs from the ＋ button in the compact bar; mode runs after layout has already persisted
     * and rebuilt a new month layout.
     */
    void setMonthActions(Runnable add, Runnable mode) { this.adder = add; this.changed = mode; }
    private void draw() {
        // Every build appends to col, so it must be emptied first or views would pile up.
        col.removeAllViews();
        // Page mois en « colonnes » : pas de marge du bas.
        col.setPadding(0, 0, 0, (dayMode || !new Prefs(activity).monthColumns()) ? Ui.dp(activity, 96) : 0);
        // The padding is recomputed on each draw because the layout choice can change between
        // draws.
        if (dayMode) buildDay(); else buildMonth();
    }

    void rebuild() {
        // Drawing before loading shows cached data immediately; the background load only adds a
        // later redraw.
        draw();
        loadMonthIfNeeded();
    }

    // Charge le mois du jour sélectionné (ou les mois couverts par la quinzaine) en arrière-plan.
    private void loadMonthIfNeeded() {
        // The selection is copied before the thread starts, so a change during the load does not
        // move which month is fetched.
        final long day = selected;
        final Context app = activity.getApplicationContext();
        // Without a token, nothing is fetched, but the synchronous draw has already shown whatever
        // is cached.
        if (!new Prefs(app).hasToken()) return;
        final Prefs prefs = new Prefs(app);
        // The two-month fetch is needed only for the fortnight window in column mode; the grid and
        // day views depend on the selected day's month.
        final boolean fort = !dayMode && prefs.monthColumns() && prefs.fortnight();
        final long fortStart = fortnightStart();
        new Thread(() -> {
            boolean fresh = Store.I.ensureMonth(app, fort ? fortStart : day);
            // A fortnight can straddle two months, e.g. a start on the 25th reaches the 7th of the
            // next month, so the month of the last day (start + 13) is ensured as well. The |=
            // operator always runs the second call.
            if (fort) fresh |= Store.I.ensureMonth(app, Ui.addDays(fortStart, 13));
            // Posts rebuildQuiet rather than rebuild, so the redraw does not start another load
            // and loop.
            if (fresh) handler.post(this::rebuildQuiet);
        }).start();
    }

    /**
     * Redraw only, with no fetch; used after the background load.
     */
    private void rebuildQuiet() { draw(); }

    // ------- barres de navigation -------

    private void navBar(String title, View.OnClickListener prev, View.OnClickListener next) {
        // Row layout: previous arrow at 48dp, a title that takes the remaining width through
        // weight 1, next arrow, then the "today" pill.
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 6));

        bar.addView(arrow("‹", S.t(R.string.s_precedent), prev),
                new LinearLayout.LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 48)));

        TextView label = Ui.text(activity, title, 17, 0xff202124, true);
        label.setGravity(Gravity.CENTER);
        bar.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        bar.addView(arrow("›", S.t(R.string.s_suivant), next),
                new LinearLayout.LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 48)));

        // Un tap : retour au jour même.
        TextView today = Ui.text(activity, S.t(R.string.s_auj), 13, 0xff1d4ed8, true);
        today.setGravity(Gravity.CENTER);
        today.setBackground(Ui.round(0xffdbeafe, 0, 16, activity));
        today.setContentDescription(S.t(R.string.s_revenir_a_aujourd_hui));
        // select normalizes the current time to today's start. page is not touched, because this
        // bar is used only by the grid and day views.
        today.setOnClickListener(v -> select(System.currentTimeMillis()));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(Ui.dp(activity, 56), Ui.dp(activity, 36));
        tl.leftMargin = Ui.dp(activity, 4);
        bar.addView(today, tl);
        col.addView(bar);
    }

    /**
     * A text glyph used as a button; the content description gives screen readers a name for it.
     */
    private TextView arrow(String s, String desc, View.OnClickListener l) {
        TextView a = Ui.text(activity, s, 26, 0xff1d4ed8, true);
        a.setGravity(Gravity.CENTER);
        a.setContentDescription(desc);
        a.setOnClickListener(l);
        return a;
    }

    // ------- mois -------

    private void buildMonth() {
        Prefs p = new Prefs(activity);
        Calendar ref = Calendar.getInstance();
        ref.setTimeInMillis(selected);
        // The selected month, used to dim grid cells that belong to the neighbouring months.
        int month = ref.get(Calendar.MONTH);

        // The column layout has its own bars and rows, so the grid code below is skipped.
        if (p.monthColumns()) {
            modeBar(p);
            compactBar(p);
            buildRows(p);
            return;
        }

        navBar(Ui.monthTitle(selected), v -> moveMonth(-1), v -> moveMonth(1));
        // Bouton pour repasser à la vue « Mois à colonnes ».
        TextView modeBtn = Ui.text(activity, "☰  " + S.t(R.string.s_mois), 13, 0xff1d4ed8, true);
        modeBtn.setGravity(Gravity.CENTER);
        modeBtn.setBackground(Ui.round(0xffdbeafe, 0, 18, activity));
        // Switches the preference to the column layout and rebuilds.
        modeBtn.setOnClickListener(v -> layout(true));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 36));
        mp.setMargins(Ui.dp(activity, 12), 0, Ui.dp(activity, 12), Ui.dp(activity, 6));
        col.addView(modeBtn, mp);

        // Entêtes de semaine.
        LinearLayout head = new LinearLayout(activity);
        head.setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 8), Ui.dp(activity, 4));
        for (String d : new String[]{"L", "M", "M", "J", "V", "S", "D"}) {
            TextView h = Ui.text(activity, d, 12, 0xff5f6368, true);
            h.setGravity(Gravity.CENTER);
            head.addView(h, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        col.addView(head);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(selected);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Lundi en première colonne : décalage L=0 … D=6.
        int dow = c.get(Calendar.DAY_OF_WEEK); // 1=dim … 7=sam
        // Calendar counts Sunday as 1 through Saturday as 7, so (dow + 5) % 7 maps Monday (2) to 0
        // and Sunday (1) to 6. A month starting on a Wednesday (4) gives offset 2, and the grid
        // begins on the Monday two days before the 1st.
        int offset = (dow + 5) % 7;
        long day = Ui.startOfDay(c.getTimeInMillis());
        day = Ui.addDays(day, -offset);
        long today = Ui.startOfDay(System.currentTimeMillis());

        // 6 lignes × 7 jours.
        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(Ui.dp(activity, 6), 0, Ui.dp(activity, 6), 0);
        // Six weeks always suffice: the worst case, a 31-day month starting on Sunday, needs
        // offset 6 + 31 = 37 cells, within 42.
        for (int w = 0; w < 6; w++) {
            LinearLayout row = new LinearLayout(activity);
            // Surligne la semaine affichée qui contient aujourd'hui.
            if (today >= day && today < Ui.addDays(day, 7)) row.setBackground(currentWeek());
            for (int d = 0; d < 7; d++) {
                Calendar cc = Calendar.getInstance();
                cc.setTimeInMillis(day);
                boolean inMonth = cc.get(Calendar.MONTH) == month;
                boolean isToday = day == today;
                // Both values are start-of-day timestamps, so plain equality identifies the
                // selected cell.
                boolean isSel = day == selected;
                row.addView(dayCell(p, day, inMonth, isToday, isSel),
                        new LinearLayout.LayoutParams(0, Ui.dp(activity, 56), 1));
                day = Ui.addDays(day, 1);
            }
            grid.addView(row);
        }
        col.addView(grid);

        // En-tête + rendez-vous du jour sélectionné, en dessous.
        col.addView(Rows.dayHeader(activity, selected, selected == today));
        // The events listed under the grid always belong to the selected day, whichever cell is
        // drawn as selected.
        List<Model.Occ> occs = Store.I.day(p, selected);
        if (occs.isEmpty()) {
            col.addView(Rows.empty(activity, S.t(R.string.s_aucun_rendez_vous_ce_jour)));
        } else {
            for (Model.Occ o : occs) col.addView(Rows.event(activity, o, selected));
        }
    }

    /** Écran assez haut pour que les rangées se partagent la hauteur. */
    private boolean fits() {
        // Below 480dp of screen height, weighted rows would be too short, so rowParams uses fixed
        // heights.
        return activity.getResources().getConfiguration().screenHeightDp >= 480;
    }

    /** Rangée du mois à colonnes : hauteur partagée si l'écran est assez haut, fixe sinon. */
    private LinearLayout.LayoutParams rowParams(boolean fortnight) {
        // Height 0 with weight 1 divides col's height evenly among the rows; otherwise each row
        // gets a fixed 40dp for a fortnight or 20dp for a month.
        return fits()
                ? new LinearLayout.LayoutParams(-1, 0, 1f)
                : new LinearLayout.LayoutParams(-1, Ui.dp(activity, fortnight ? 40 : 20));
    }

    /** Premier jour de la quinzaine affichée : aujourd'hui, décalé de 14 jours par page. */
    private long fortnightStart() {
        // The window is anchored to today, not to the selection: page -1 starts 14 days before
        // today, page 1 starts 14 days after.
        return Ui.addDays(Ui.startOfDay(System.currentTimeMillis()), page * 14);
    }

    /**
     * Appends the column header, then one MonthRow per day, each built from a Data record of day
     * number, weekday, holiday, saint, moon, week number, event chips, birthday chips and member
     * columns.
     */
    private void buildRows(Prefs p) {
        boolean fort = p.fortnight();
        List<Shifts.Member> cols = Shifts.columns();

        // En-tête : le nom de chaque colonne.
        if (!cols.isEmpty()) {
            MonthRow.Data head = new MonthRow.Data();
            head.header = true;
            head.big = fort;
            head.columns = cols;
            MonthRow hr = new MonthRow(activity, head);
            // Noms lisibles par l'accessibilité.
            StringBuilder hd = new StringBuilder();
            for (Shifts.Member m : cols) hd.append(hd.length() > 0 ? ", " : "").append(m.name);
            hr.setContentDescription(hd);
            // Same column list as the day rows, so the header names line up with each row's shift
            // columns.
            col.addView(hr, new LinearLayout.LayoutParams(-1, Ui.dp(activity, fort ? 20 : 16)));
        }

        Calendar ref = Calendar.getInstance();
        ref.setTimeInMillis(selected);
        int month = ref.get(Calendar.MONTH);
        ref.set(Calendar.DAY_OF_MONTH, 1);
        // A fortnight begins at fortnightStart; a month begins on the 1st of the selected month.
        long day = fort ? fortnightStart() : Ui.startOfDay(ref.getTimeInMillis());
        long today = Ui.startOfDay(System.currentTimeMillis());
        // Nombre de jours affichés.
        int shown = 0;
        // Holidays are cached per year because a fortnight can cross New Year, e.g. from 25
        // December to 7 January.
        Map<Integer, Map<String, Integer>> holidaysByYear = new HashMap<>();

        for (;;) {
            ref.setTimeInMillis(day);
            // A fortnight stops after 14 rows; a month stops at the first day whose month differs
            // from the selected one.
            if (fort ? shown == 14 : ref.get(Calendar.MONTH) != month) break;
            MonthRow.Data d = new MonthRow.Data();
            d.day = day;
            d.number = ref.get(Calendar.DAY_OF_MONTH);
            d.dow = ref.get(Calendar.DAY_OF_WEEK);
            d.today = day == today;
            d.columns = cols;
            // The "EEEEE" pattern gives the narrow weekday name in Ui.loc(), uppercased in the
            // same locale.
            d.initial = new SimpleDateFormat("EEEEE", Ui.loc())
                    .format(new Date(day)).toUpperCase(Ui.loc());
            Map<String, Integer> hols = holidaysByYear.get(ref.get(Calendar.YEAR));
            if (hols == null) holidaysByYear.put(ref.get(Calendar.YEAR),
                    hols = CalPro.holidays(ref.get(Calendar.YEAR)));
            // The map is keyed by Ui.isoDay(day) and holds string resource ids, resolved through
            // S.t on the next line.
            Integer hol = hols.get(Ui.isoDay(day));
            d.big = fort;
            d.holiday = hol == null ? "" : S.t(hol);
            String saint = Paper.saintsOn ? Paper.saint(day) : "";
            if (hol != null && sameName(saint, d.holiday)) saint = "";  // le congé le dit déjà
            d.saint = saint;
            if (Paper.moonsOn) d.moon = Paper.moon(day);
            // Numéro de semaine ISO le lundi, et sur la première ligne de la quinzaine.
            if (d.dow == Calendar.MONDAY || (fort && shown == 0)) {
                // A clone keeps ref's own week settings unchanged. Monday-first weeks with at
                // least 4 days in week 1 give ISO 8601 numbering.
                Calendar wc = (Calendar) ref.clone();
                wc.setFirstDayOfWeek(Calendar.MONDAY);
                wc.setMinimalDaysInFirstWeek(4);
                wc.setTimeInMillis(day);
                d.week = wc.get(Calendar.WEEK_OF_YEAR);
            }
            // Description accessible du jour.
            StringBuilder desc = new StringBuilder(Ui.longDay(day));
            if (!d.saint.isEmpty()) desc.append(", ").append(d.saint);
            if (hol != null) desc.append(", ").append(d.holiday);
            List<Model.Occ> occs = Store.I.day(p, day);
            for (Model.Occ o : occs) {                      // les anniversaires ont leur rangée
                if (o.ev.birthday()) continue;
                // Timed events that start on this day get their time prefix with a shortened
                // title. All-day events, and events that began on an earlier day, show only the
                // title.
                String label = (!o.ev.allDay && o.start >= day)
                        ? Ui.hm(o.start) + " " + CalendarProService.shortTitle(o.title(), o.start)
                        : o.title();
                d.events.add(new MonthRow.Chip(label, o.ev.colorInt()));
                desc.append(", ").append(label);
            }
            // Anniversaires : l'âge n'est affiché que s'il est positif.
            for (Paper.Birthday b : Paper.birthdays(day, occs, p.showBirthdays())) {
                d.birthdays.add(new MonthRow.Chip("🎂 " + b.label + (b.age > 0 ? " " + b.age : ""),
                        Paper.birthday != 0 ? Paper.birthday : 0xffffffff));
                desc.append(", 🎂 ").append(b.name);
            }
            // Services du jour dans la description.
            for (Shifts.Member m : cols) {
                Shifts.Type t = m.at(day);
                if (t != null) desc.append(", ").append(m.name).append(" : ").append(t.label);
            }
            MonthRow row = new MonthRow(activity, d);
            row.setContentDescription(desc);
            // A final copy of the loop variable, so each row's lambdas keep their own day.
            final long tapDay = day;
            row.setOnClickListener(v -> {
                // Sets the selection without a redraw; the row only tells the listener, unlike a
                // grid cell, which rebuilds on its first tap.
                selected = tapDay;
                if (listener != null) listener.onDayChosen(tapDay);
            });
            // Tapping a member's shift cell opens ShiftViews.choose for that member and day.
            row.setShiftTap(m -> ShiftViews.choose(activity, m, tapDay));
            col.addView(row, rowParams(fort));
            day = Ui.addDays(day, 1);
            shown++;
        }
        // En « mois », complète jusqu'à 31 rangées.
        while (!fort && shown < 31) {
            col.addView(new View(activity), rowParams(false));
            shown++;
        }
    }

    /** Bascule « jours » (quinzaine) / « mois » du mode colonnes. */
    private void modeBar(Prefs p) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setBackground(Ui.round(0xfff1f4f8, 0, 16, activity));
        bar.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2));
        // true is the fortnight ("days") tab and false is the month tab; the tab matching the
        // stored preference is highlighted.
        for (boolean fort : new boolean[]{true, false}) {
            boolean on = p.fortnight() == fort;
            TextView tab = Ui.text(activity, S.t(fort ? R.string.fort_days : R.string.fort_month), 13,
                    on ? 0xffffffff : 0xff5f6368, true);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            if (on) tab.setBackground(Ui.round(0xff1d4ed8, 0, 14, activity));
            tab.setSelected(on);
            tab.setOnClickListener(v -> {
                // Retour au mois depuis la quinzaine : on repart d'aujourd'hui.
                if (!fort && p.fortnight()) selected = Ui.startOfDay(System.currentTimeMillis());
                p.setFortnight(fort);
                // Each switch starts the fortnight window at today again.
                page = 0;
                rebuild();
            });
            bar.addView(tab, new LinearLayout.LayoutParams(0, Ui.dp(activity, 30), 1));
        }
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.setMargins(Ui.dp(activity, 8), 0, Ui.dp(activity, 8), 0);
        col.addView(bar, bp);
    }

    /** Compare deux libellés en ignorant tout sauf lettres et chiffres, sans la casse. */
    private static boolean sameName(String a, String b) {
        // Removes every character that is not a Unicode letter or digit, then compares without
        // case: "Saint-Jean" and "saint jean" both reduce to "saintjean" and match.
        return a.replaceAll("[^\\p{L}\\p{N}]", "").equalsIgnoreCase(
                b.replaceAll("[^\\p{L}\\p{N}]", ""));
    }

    /** Barre compacte pour le mode « mois à colonnes » : libellé court, flèches côte à côte. */
    private void compactBar(Prefs p) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(activity, 4), 0, Ui.dp(activity, 4), Ui.dp(activity, 2));

        boolean fort = p.fortnight();
        // Titre compact : « Mois Année » ou la période de la quinzaine.
        String title = fort
                ? Ui.period(fortnightStart(), Ui.addDays(fortnightStart(), 13))
                : Ui.monthTitle(selected);

        bar.addView(arrow("‹", S.t(fort ? R.string.fort_prev : R.string.s_precedent),
                v -> move(fort, -1)), new LinearLayout.LayoutParams(
                Ui.dp(activity, 40), Ui.dp(activity, 40)));

        TextView label = Ui.text(activity, title, 15, 0xff202124, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setContentDescription(title + ", " + S.t(R.string.s_revenir_a_aujourd_hui));
        // Tapping the title returns to today: for a fortnight through page 0, for a month through
        // select.
        label.setOnClickListener(v -> { page = 0; select(System.currentTimeMillis()); });
        bar.addView(label, new LinearLayout.LayoutParams(0, Ui.dp(activity, 40), 1));

        bar.addView(arrow("›", S.t(fort ? R.string.fort_next : R.string.s_suivant),
                v -> move(fort, 1)), new LinearLayout.LayoutParams(
                Ui.dp(activity, 40), Ui.dp(activity, 40)));

        // Actions en glyphes : grille, nouveau rendez-vous.
        bar.addView(arrow("▦", S.t(R.string.shift_view_grid), v -> layout(false)),
                new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 40)));
        // Does nothing when setMonthActions was never called.
        bar.addView(arrow("＋", S.t(R.string.s_nouveau_rendez_vous),
                v -> { if (adder != null) adder.run(); }),
                new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 40)));
        col.addView(bar);
    }

    /**
     * The preference is stored before rebuild, which reads it through buildMonth and draw; changed
     * runs last, so its handler sees the new layout.
     */
    private void layout(boolean cols) { new Prefs(activity).setMonthColumns(cols); rebuild(); if (changed != null) changed.run(); }

    private View dayCell(Prefs p, long day, boolean inMonth, boolean isToday, boolean isSel) {
        // Each cell queries Store.I for its own day, which makes 42 queries per grid draw.
        List<Model.Occ> occs = Store.I.day(p, day);
        SpannableStringBuilder cell = new SpannableStringBuilder();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        cell.append(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
        if (!occs.isEmpty()) {
            cell.append('\n');
            // Une pastille par couleur de rendez-vous, trois au plus.
            Set<Integer> dots = new LinkedHashSet<>();
            for (Model.Occ o : occs) dots.add(o.ev.colorInt());
            int n = 0;
            for (int color : dots) {
                // The post-increment test breaks once three dots have been added.
                if (n++ == 3) break;
                int start = cell.length();
                cell.append('●');
                cell.setSpan(new ForegroundColorSpan(color), start, start + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The "+" counts events, not colors: four events of one color give one dot followed by
            // "+".
            if (occs.size() > 3) cell.append("+");
        }
        // The day number is bold for today and for the selected day, and grey for days outside the
        // month.
        TextView t = Ui.text(activity, "", 14, inMonth ? 0xff202124 : 0xffb0b4ba, isToday || isSel);
        t.setText(cell);
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(0, 0.9f);
        if (isToday) {                                      // aujourd'hui : cercle plein, couleur du thème
            // Today gets a filled circle in the theme color, with a dark outline only when it is
            // also the selected day.
            t.setBackground(Ui.round(todayColor(), isSel ? 0xff202124 : 0, 14, activity));
            t.setTextColor(Paper.on(todayColor()));
            // Texte sans les couleurs des pastilles.
            if (!occs.isEmpty()) t.setText(cell.toString());
        } else if (isSel) {
            t.setBackground(Ui.round(0xff1d4ed8, 0, 14, activity));
            t.setTextColor(0xffffffff);
        }
        t.setContentDescription(Ui.longDay(day)
                + (occs.isEmpty() ? "" : ", " + occs.size() + S.t(R.string.s_rendez_vous)));
        t.setOnClickListener(v -> {
            // If listener is null, the second tap falls into the else branch and only rebuilds.
            if (day == selected && listener != null) listener.onDayChosen(day);   // 2e tap : choisit le jour
            else { selected = day; rebuild(); }                                   // 1er tap : sélectionne
        });
        return t;
    }

    private void move(boolean fortnight, int dir) {
        // A fortnight step changes only page, so the selection stays where it was.
        if (fortnight) { page += dir; rebuild(); }
        else moveMonth(dir);
    }

    private static int todayColor() {                      // couleur du thème, pas des rendez-vous
        // Falls back to the default blue when Paper.today is 0.
        return Paper.today != 0 ? Paper.today : 0xff1d4ed8;
    }

    /** Fond de la semaine contenant aujourd'hui : teinte légère et ruban à gauche. */
    private Drawable currentWeek() {
        // Layer 0 keeps today's color with its alpha replaced by 0x2e for a light tint; layer 1 is
        // the same color at full strength.
        LayerDrawable layers = new LayerDrawable(new Drawable[]{
                Ui.round((todayColor() & 0x00ffffff) | 0x2e000000, 0, 10, activity),
                Ui.round(todayColor(), 0, 3, activity),
        });
        // Layer 1 is narrowed to 5dp and pinned to the start edge at full height, which draws the
        // ribbon.
        layers.setLayerWidth(1, Ui.dp(activity, 5));
        layers.setLayerGravity(1, Gravity.START | Gravity.FILL_VERTICAL);
        return layers;
    }

    private void moveMonth(int delta) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(selected);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Moving to the 1st before adding months keeps the day from spilling over: from 31
        // January, adding one month directly could skip ahead.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, delta);
        // The original day is clamped to the target month's length: 31 January plus one month
        // gives 28 or 29 February.
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        selected = Ui.startOfDay(c.getTimeInMillis());
        rebuild();
    }

    // ------- jour -------

    private void buildDay() {
        Prefs p = new Prefs(activity);
        long today = Ui.startOfDay(System.currentTimeMillis());
        // Previous and next step one day, through select, which also reloads the month.
        navBar(Ui.longDayYear(selected), v -> select(Ui.addDays(selected, -1)), v -> select(Ui.addDays(selected, 1)));
        // Cartes des services du jour.
        ShiftViews.cards(activity, col, selected, Ui.dp(activity, 12));
        List<Model.Occ> occs = Store.I.day(p, selected);
        List<Model.Occ> allDay = new ArrayList<>(), timed = new ArrayList<>();
        for (Model.Occ o : occs) {
            // Commencé avant ce jour : classé avec la journée entière.
            boolean fullDay = o.ev.allDay || o.start < selected;
            (fullDay ? allDay : timed).add(o);
        }
        if (occs.isEmpty()) {
            // Returning early also skips the now line, even when the selected day is today.
            col.addView(Rows.empty(activity, S.t(R.string.s_journee_libre_aucun_rendez_vous))); return;
        }
        if (!allDay.isEmpty()) {
            col.addView(section(S.t(R.string.s_toute_la_journee)));
            for (Model.Occ o : allDay) col.addView(Rows.event(activity, o, selected));
        }
        if (!timed.isEmpty()) col.addView(section(S.t(R.string.s_horaires)));
        long now = System.currentTimeMillis();
        // Starting as true on any day other than today means no now line is drawn.
        boolean drawn = selected != today;
        for (Model.Occ o : timed) {
            // The line goes just before the first timed event that starts after the current time.
            if (!drawn && o.start > now) { col.addView(nowLine()); drawn = true; }
            col.addView(Rows.event(activity, o, selected));
        }
        // Reached on today when no timed event is still ahead, including when there are only
        // all-day events.
        if (!drawn) col.addView(nowLine());      // plus rien à venir : la ligne ferme la liste
    }

    private TextView section(String s) {
        TextView t = Ui.text(activity, s, 13, 0xff5f6368, true);
        t.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 12), Ui.dp(activity, 18), Ui.dp(activity, 6));
        return t;
    }

    private View nowLine() {
        // The time is read when the line is built, so it stays as drawn until the next redraw.
        TextView t = Ui.text(activity, S.t(R.string.s_maintenant) + Ui.hm(System.currentTimeMillis()), 12, 0xffc5221f, true);
        t.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 2), Ui.dp(activity, 18), Ui.dp(activity, 8));
        t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }
}
