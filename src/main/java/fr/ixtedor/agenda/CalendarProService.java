/*
 * Fills one column of a month-calendar widget with one cell per day, built from the local cache.
 * When the data set changes, Factory loads the cache, resolves the month for its widget and
 * column, and makes sure that month is loaded. It then calls days() to build a list of Day
 * records, filtered by the widget's hidden settings. getViewAt inflates a cell layout and passes
 * it to fill(), which paints the tint, day number, holiday, events, birthdays or saint, moon, ISO
 * week, shift chips, text sizes and the TalkBack description. days() and fill() are static and
 * take the context and widget id explicitly, so they need no Factory instance.
 */
package fr.ixtedor.agenda;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Cellules du widget calendrier, remplies depuis le cache local. */
public class CalendarProService extends RemoteViewsService {

    /**
     * Intent extra holding the column index; onGetViewFactory reads it with a default of 0, as it
     * does the widget id.
     */
    static final String EXTRA_COLUMN = "column";

    /** Heure imprimée en tête d'un titre ("14:00 Réunion" → "14:00" + "Réunion"). */
    private static final java.util.regex.Pattern LEADING_TIME = java.util.regex.Pattern
            .compile("^\\s*(\\d{1,2})\\s*[hH:]\\s*(\\d{2})\\s*(?:=>|->|→|⇒|[-–:])?\\s*(\\S.*)$");

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Factory(getApplicationContext(),
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0),
                intent.getIntExtra(EXTRA_COLUMN, 0));
    }

    /**
     * One cell: day is the start millis stepped from monthMs, occs holds visible non-birthday
     * occurrences, birthdays is built separately, and holiday is the resolved label or null.
     */
    static final class Day {
        long day;
        List<Model.Occ> occs = new ArrayList<>();
        List<Paper.Birthday> birthdays = new ArrayList<>();
        String holiday;
    }

    /** Cellules du mois affiché, une par jour à partir de monthMs. */
    static List<Day> days(Context ctx, int wid, long monthMs) {
        // Produces exactly getActualMaximum(DAY_OF_MONTH) cells starting at monthMs, e.g. 28 for a
        // non-leap February, so the grid size follows the month length. Holidays are fetched once
        // for the year of monthMs, which covers every day of that month.
        Prefs p = new Prefs(ctx);
        Set<String> hidden = CalPro.hidden(ctx, wid);
        Calendar mc = Calendar.getInstance();
        mc.setTimeInMillis(monthMs);
        int daysInMonth = mc.getActualMaximum(Calendar.DAY_OF_MONTH);
        int year = mc.get(Calendar.YEAR);
        // Le réglage "h" masque les jours fériés.
        Map<String, Integer> holidays = hidden.contains("h")
                ? new HashMap<String, Integer>() : CalPro.holidays(year);

        List<Day> out = new ArrayList<>();
        long cur = monthMs;
        for (int i = 0; i < daysInMonth; i++) {
            Day d = new Day();
            d.day = cur;
            // The unfiltered list is kept because Paper.birthdays reads it after the visibility
            // filter below.
            List<Model.Occ> dayOccs = Store.I.day(p, cur);
            for (Model.Occ o : dayOccs) {
                // Les anniversaires sont rendus à part ; tous les autres suivent
                // leur agenda : le réglage "o" masque les évènements sans
                // agenda, l'id réel les masque un par un.
                boolean shown = !o.ev.birthday()
                        && (o.ev.calendarId == 0
                                ? !hidden.contains("o")
                                : !hidden.contains(String.valueOf(o.ev.calendarId)));
                if (shown) d.occs.add(o);
            }
            // Birthdays are still computed when hidden, but with the flag false when "b" is hidden
            // or the preference is off.
            d.birthdays = Paper.birthdays(cur, dayOccs, !hidden.contains("b") && p.showBirthdays());
            // Holidays are keyed by the Ui.isoDay string; the Integer found is turned into a label
            // through S.t.
            Integer h = holidays.get(Ui.isoDay(cur));
            d.holiday = h != null ? S.t(h) : null;
            out.add(d);
            cur = Ui.addDays(cur, 1);
        }
        return out;
    }

    /**
     * Retire une heure déjà imprimée en tête d'un titre ("14:00 Réunion").
     * Ne coupe que si elle correspond à l'heure de l'évènement.
     */
    static String shortTitle(String title, long start) {
        // matches() needs the whole title to fit, and group 3 must start with a non-space, so a
        // bare "14:00" is kept. Example: "9h30 - Café" gives groups 9, 30, "Café" and prefix
        // "09:30". "Café" is returned only if Ui.hm(start) is exactly "09:30"; otherwise the title
        // is unchanged.
        java.util.regex.Matcher m = LEADING_TIME.matcher(title);
        if (!m.matches()) return title;
        String prefix = String.format(java.util.Locale.US, "%02d:%s",
                Integer.parseInt(m.group(1)), m.group(2));
        return prefix.equals(Ui.hm(start)) ? m.group(3) : title;
    }

    /** Compare deux libellés en ignorant la casse et tout sauf lettres et chiffres. */
    private static boolean same(String a, String b) {
        // Example: "Sainte-Anne" and "sainte anne" both reduce to letters only and compare equal;
        // two strings with no letters or digits also compare equal.
        String x = a.replaceAll("[^\\p{L}\\p{N}]", "");
        String y = b.replaceAll("[^\\p{L}\\p{N}]", "");
        return x.equalsIgnoreCase(y);
    }

    /**
     * The span runs from start to the current end, so it must be applied right after appending its
     * segment; EXCLUSIVE_EXCLUSIVE keeps later appends outside it.
     */
    private static void span(SpannableStringBuilder b, int start, Object what) {
        b.setSpan(what, start, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * A scale above 0 sets dp sizes derived from scale; 0, as the Factory passes, uses the
     * widget's font preference in sp.
     */
    static void fill(Context ctx, int wid, RemoteViews r, Day d, float scale) {
        WStyle ws = new WStyle(ctx, CalPro.theme(ctx, wid), CalPro.transparency(ctx, wid));
        int fontSize = CalPro.font(ctx, wid);
        boolean emo = CalPro.emojis(ctx, wid);

        Calendar dc = Calendar.getInstance();
        dc.setTimeInMillis(d.day);
        int dow = dc.get(Calendar.DAY_OF_WEEK);
        boolean today = Ui.daysBetween(System.currentTimeMillis(), d.day) == 0;

        // Couleur de fond : férié > dimanche > samedi > semaine, chaque type
        // de jour réglable ; 0 = neutre du thème.
        int tint;
        if (d.holiday != null) tint = CalPro.holiday(ctx, wid);
        else if (dow == Calendar.SUNDAY) tint = CalPro.sunday(ctx, wid);
        else if (dow == Calendar.SATURDAY) tint = CalPro.saturday(ctx, wid);
        else tint = CalPro.weekday(ctx, wid);
        // A tinted cell uses Paper.on(tint) for its text and an untinted one uses the theme text.
        // The saint colour keeps cCell's RGB at alpha 0xD0, e.g. 0xFFFFFFFF becomes 0xD0FFFFFF.
        int cCell = tint != 0 ? Paper.on(tint) : ws.text;
        // Saints : texte de la cellule atténué sur fond coloré, gris du thème
        // sinon ; teinte dérivée du fond si l'option est active.
        int cSaint = tint != 0 ? (0xD0000000 | (cCell & 0x00FFFFFF)) : ws.muted;
        // With CalPro.accountColors on, saintColor gets the tint, or a fixed dark or white base by
        // theme when the tint is 0, plus the fallback colour.
        boolean tonalSaint = CalPro.accountColors(ctx, wid);
        if (tonalSaint) cSaint = Paper.saintColor(tint != 0 ? tint
                : (ws.dark ? 0xFF202124 : 0xFFFFFFFF), cSaint);
        // A tint of 0 sets colour 0, a fully transparent background, so the theme shows through.
        r.setInt(R.id.c_root, "setBackgroundColor", tint);

        // Numéro + initiale du jour de la semaine.
        String initial = new java.text.SimpleDateFormat("EEEEE", Ui.loc())
                .format(new java.util.Date(d.day)).toUpperCase(Ui.loc());
        SpannableStringBuilder num = new SpannableStringBuilder(String.valueOf(dc.get(Calendar.DAY_OF_MONTH)));
        // p marks where the weekday initial starts, so only " X" is shrunk to 0.8 and set to
        // normal style.
        int p = num.length();
        num.append(' ').append(initial);
        span(num, p, new RelativeSizeSpan(0.8f));
        span(num, p, new StyleSpan(Typeface.NORMAL));
        r.setTextViewText(R.id.c_day, num);
        // Today's number sits on the accent colour with contrasting text; other days use a
        // transparent background and the cell text colour.
        r.setInt(R.id.c_day, "setBackgroundColor",
                today ? CalPro.accent(ctx, wid) : Color.TRANSPARENT);
        r.setTextColor(R.id.c_day, today ? Paper.on(CalPro.accent(ctx, wid)) : cCell);

        String saint = Paper.saintsOn ? Paper.saint(d.day) : "";
        // A saint whose name matches the holiday is dropped so the same name does not appear
        // twice.
        if (d.holiday != null && same(saint, d.holiday)) saint = "";
        SpannableStringBuilder body = new SpannableStringBuilder();
        if (d.holiday != null) {
            p = body.length();
            body.append(d.holiday);
            span(body, p, new StyleSpan(Typeface.BOLD));
        }
        // At most four events are written; the rest are counted, e.g. six occurrences give four
        // entries and "  +2".
        int shown = Math.min(d.occs.size(), 4);
        for (int i = 0; i < shown; i++) {
            Model.Occ o = d.occs.get(i);
            if (body.length() > 0) body.append("  ");
            int q = body.length();
            body.append("▌");
            // The bar glyph alone carries the event colour; the title stays in the cell text
            // colour.
            span(body, q, new ForegroundColorSpan(o.ev.colorInt()));
            if (emo && o.ev.recurring()) body.append("🔁 ");
            p = body.length();
            // Les évènements horaires commençant ce jour ont leur heure avant
            // le titre ; une heure identique déjà en tête du titre est retirée.
            boolean timed = !o.ev.allDay && Ui.daysBetween(o.start, d.day) == 0;
            if (timed) body.append(Ui.hm(o.start)).append(' ');
            // The bold span covers only the time text just appended, not the title.
            span(body, p, new StyleSpan(Typeface.BOLD));
            body.append(timed ? shortTitle(o.title(), o.start) : o.title());
        }
        if (d.occs.size() > shown) {
            body.append("  +").append(String.valueOf(d.occs.size() - shown));
        }

        // Anniversaires : libellé et âge, sur la couleur des anniversaires.
        SpannableStringBuilder bday = new SpannableStringBuilder();
        for (Paper.Birthday bd : d.birthdays) {
            if (bday.length() > 0) bday.append(' ');
            p = bday.length();
            // Each birthday is padded with spaces inside its coloured background; the age is added
            // only when positive.
            bday.append(' ').append(emo ? "🎂 " : "").append(bd.label)
                    .append(bd.age > 0 ? " " + bd.age : "").append(' ');
            span(bday, p, new BackgroundColorSpan(Paper.birthday));
            span(bday, p, new ForegroundColorSpan(Paper.on(Paper.birthday)));
            span(bday, p, new StyleSpan(Typeface.BOLD));
        }

        boolean hasEvents = body.length() > 0 || bday.length() > 0;
        // On a day without events or birthdays, the saint moves into the main text in the saint
        // colour at 0.88 size. saint is cleared so c_saint stays hidden and is not repeated in the
        // description.
        if (!hasEvents) {
            body = new SpannableStringBuilder(saint);
            span(body, 0, new ForegroundColorSpan(cSaint));
            span(body, 0, new RelativeSizeSpan(0.88f));
            saint = "";
            bday = new SpannableStringBuilder();
        }
        r.setTextViewText(R.id.c_saint, hasEvents ? saint : "");
        WStyle.show(r, R.id.c_saint, hasEvents && !saint.isEmpty());
        r.setTextColor(R.id.c_saint, cSaint);
        r.setTextViewText(R.id.c_text, body);
        r.setTextColor(R.id.c_text, cCell);
        r.setTextViewText(R.id.c_bday, bday);
        WStyle.show(r, R.id.c_bday, bday.length() > 0);

        // Phase de lune, si activée.
        String moonGlyph = "";
        // A negative phase means no glyph; any other value indexes MOON_ICONS.
        if (Paper.moonsOn) {
            int phase = Paper.moon(d.day);
            if (phase >= 0) moonGlyph = Paper.MOON_ICONS[phase];
        }
        r.setTextViewText(R.id.c_moon, moonGlyph);
        // Numéro de semaine ISO, affiché le lundi seulement.
        String weekNum = "";
        // Monday as the first day and a four-day minimum give ISO numbering, where week 1 is the
        // first week with at least four days in the new year.
        if (CalPro.weeks(ctx, wid) && dow == Calendar.MONDAY) {
            Calendar wc = Calendar.getInstance();
            wc.setFirstDayOfWeek(Calendar.MONDAY);
            wc.setMinimalDaysInFirstWeek(4);
            wc.setTimeInMillis(d.day);
            weekNum = String.valueOf(wc.get(Calendar.WEEK_OF_YEAR));
        }
        r.setTextViewText(R.id.c_week, weekNum);
        // The week view is visible whenever the setting is on, with empty text on days other than
        // Monday.
        WStyle.show(r, R.id.c_week, CalPro.weeks(ctx, wid));
        r.setTextColor(R.id.c_week, tint != 0 ? cCell : ws.muted);
        r.setTextColor(R.id.c_moon, cCell);

        shifts(ctx, wid, r, d.day, scale);

        // Example: scale 10 gives text 10, saint 9, birthday 9.5, day 11.5, and week and moon 9
        // dp.
        if (scale > 0) {
            WStyle.sizeDp(r, R.id.c_text, scale);
            WStyle.sizeDp(r, R.id.c_saint, scale - 1f);
            WStyle.sizeDp(r, R.id.c_bday, scale - 0.5f);
            WStyle.sizeDp(r, R.id.c_day, scale + 1.5f);
            WStyle.sizeDp(r, R.id.c_week, scale - 1f);
            WStyle.sizeDp(r, R.id.c_moon, scale - 1f);
        } else {
            // fontSize 0 gives 11 sp, 2 gives 15 sp, and any other value 12.5 sp. The saint is 2
            // less, birthdays 1 less and the day number 1 more. Vertical padding is 0, 1 or 4 dp;
            // week and moon sizes are left as they are.
            float base = fontSize == 0 ? 11f : fontSize == 2 ? 15f : 12.5f;
            WStyle.sizeSp(r, R.id.c_text, base);
            WStyle.sizeSp(r, R.id.c_saint, base - 2f);
            WStyle.sizeSp(r, R.id.c_bday, base - 1f);
            WStyle.sizeSp(r, R.id.c_day, base + 1f);
            int pad = Ui.dp(ctx, (fontSize != 0) ? (fontSize == 2 ? 4f : 1f) : 0f);
            r.setViewPadding(R.id.c_text, Ui.dp(ctx, 4f), pad, 0, pad);
        }
        // Annonce complète pour TalkBack, shifts compris.
        StringBuilder desc = new StringBuilder();
        // Lists each visible member's shift type for this day, so TalkBack reads shifts that
        // appear only as chips.
        for (Shifts.Member m : columns(ctx, wid)) {
            Shifts.Type t = m.at(d.day);
            if (t != null) desc.append(", ").append(m.name).append(' ').append(t.label);
        }
        // Once saint has been moved into body, it is spoken through body only.
        r.setContentDescription(R.id.c_root,
                Ui.longDay(d.day)
                + (saint.isEmpty() ? "" : ", " + saint)
                + (body.length() > 0 ? ", " + body : "")
                + (bday.length() > 0 ? ", " + bday : "")
                + desc);
    }

    /** Colonnes de shifts visibles dans ce widget (masquables via le réglage). */
    static List<Shifts.Member> columns(Context ctx, int wid) {
        // Hiding "s" returns a new empty list, which empties both chip containers and the spoken
        // shifts.
        return CalPro.hidden(ctx, wid).contains("s")
                ? new ArrayList<Shifts.Member>() : Shifts.columns();
    }

    /** Pastilles de shift de la cellule : toutes après la date ou toutes en
     *  fin de cellule, selon Shifts.afterDate ; l'autre emplacement reste vide. */
    private static void shifts(Context ctx, int wid, RemoteViews r, long day, float scale) {
        // Both containers are always filled, one with the empty list, so switching
        // Shifts.afterDate leaves no stale chips. The chips get scale minus 0.5, or 0 in sp mode.
        List<Shifts.Member> cols = columns(ctx, wid);
        ArrayList<Shifts.Member> none = new ArrayList<>();
        float soloScale = scale > 0 ? scale - 0.5f : 0f;
        ShiftViews.remote(ctx, r, R.id.c_shifts_date, Shifts.afterDate ? cols : none, day, R.layout.widget_calpro_shift, soloScale);
        ShiftViews.remote(ctx, r, R.id.c_shifts_end, Shifts.afterDate ? none : cols, day, R.layout.widget_calpro_shift, soloScale);
    }

    private static final class Factory implements RemoteViewsFactory {
        private final Context ctx;
        private final int wid, column;
        private List<Day> days = new ArrayList<>();

        Factory(Context ctx, int wid, int column) {
            this.ctx = ctx; this.wid = wid; this.column = column;
        }

        @Override public void onCreate() {}

        /**
         * Order matters: the cache is loaded before ensureMonth, and days() then reads the store.
         * The list is replaced as a whole.
         */
        @Override public void onDataSetChanged() {
            Store.I.loadCache(ctx);
            long month = CalendarProWidget.month(ctx, wid, column);
            Store.I.ensureMonth(ctx, month);
            days = days(ctx, wid, month);
        }

        @Override public void onDestroy() {}

        /**
         * Zero before the first onDataSetChanged, then the month length.
         */
        @Override public int getCount() { return days.size(); }

        @Override public RemoteViews getViewAt(int position) {
            RemoteViews r = new RemoteViews(ctx.getPackageName(), R.layout.widget_calpro_day);
            // A position past the list gets an empty cell instead of throwing.
            if (position >= days.size()) return r;
            Day d = days.get(position);
            fill(ctx, wid, r, d, 0);
            // The fill-in intent carries the day millis under "open_day_ms"; it only takes effect
            // combined with a pending intent template on the collection view.
            r.setOnClickFillInIntent(R.id.c_root, new Intent().putExtra("open_day_ms", d.day));
            return r;
        }

        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        /**
         * The day start millis is unique per cell and matches hasStableIds; the position is only a
         * fallback when out of range.
         */
        @Override public long getItemId(int position) {
            return position < days.size() ? days.get(position).day : position;
        }
        @Override public boolean hasStableIds() { return true; }
    }
}
