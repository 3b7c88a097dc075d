/*
 * Drives MainActivity's views against the local test server, then checks the rules beneath them.
 * The UI tests link an account, sometimes save extra events through api(), open the main screen
 * with open() and read it through Host and the helpers here. click climbs to the nearest clickable
 * parent, and described finds views by content description. rows collects MonthRow views, drawn
 * records the strings a view paints, and touch taps at a given x. The rule tests feed JSON or
 * dates straight to CalPro, Fit, Paper, Shifts and CalendarProService.shortTitle.
 */
package fr.ixtedor.agenda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The views from MainActivity against the stand-in (planning, month grid, month in columns,
 * day, set a shift, stationery), then the rules they rest on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest extends AppTest {
    /**
     * The activity open() built, kept so tests can read the activities it started.
     */
    private Activity main;

    /**
     * Midnight of today plus n days, in epoch milliseconds.
     */
    private static long day(int n) { return Ui.addDays(Ui.startOfDay(System.currentTimeMillis()), n); }

    /** The main screen, once the refresh of its first resume is in. */
    private View open() {
        // A change in lastSync means the refresh started by the first resume has landed. The later
        // 300 ms wait, on a condition that never holds, lets queued UI work run.
        long before = prefs.lastSync();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> prefs.lastSync() != before, 10000);
        Host.waitFor(() -> false, 300);
        return main.getWindow().getDecorView();
    }

    private JSONObject api(String action, JSONObject body) throws Exception {
        // GET when there is no body, POST otherwise, both with the linked prefs.
        return body == null ? new Api(prefs).get(action) : new Api(prefs).post(action, body);
    }

    /** A private appointment as the website would send it (all day without a time). */
    static JSONObject event(String title, long from, String at, long to, String until) throws Exception {
        // No start time makes the event all day with dates only; otherwise start and end times are
        // added.
        JSONObject e = new JSONObject().put("title", title).put("all_day", at == null).put("visibility", "private")
                .put("start_date", Ui.isoDay(from)).put("end_date", Ui.isoDay(to));
        return at == null ? e : e.put("start_time", at).put("end_time", until);
    }

    /** Taps the clickable view that holds the text (row, card, section head). */
    static void click(View root, String text) {
        View v = Host.withText(root, text);
        assertNotNull(text + " in " + Host.texts(root), v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        Host.idle();
    }

    /**
     * Matches content descriptions, not shown text; month cells and shift cells are addressed by
     * these labels.
     */
    static ArrayList<View> described(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out;
    }

    /**
     * Depth-first, so rows come out in layout order; the children of a MonthRow are not searched.
     */
    private static List<MonthRow> rows(View v, List<MonthRow> out) {
        if (v instanceof MonthRow) out.add((MonthRow) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The texts a view draws, in order. */
    private static List<String> drawn(View v) {
        List<String> out = new ArrayList<>();
        // The Canvas records drawText(String, …) calls; the bitmap only gives it the view's size.
        // Text drawn through other Canvas methods is not captured.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String s, float x, float y, Paint p) { out.add(s); }
        });
        return out;
    }

    private static void touch(View v, float x) {
        long t = SystemClock.uptimeMillis();
        // A down then an up 40 ms later at (x, 5), which the view reads as a tap at that
        // horizontal position.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, 5, 0));
        Host.idle();
    }

    // ---------- Les travaux ----------

    @Test
    public void planningGroupsUnderDaysWithShiftCellsAndATapOpensTheEditor() throws Exception {
        link();
        // Le réveil d'aujourd'hui est passé : l'en-tête du jour reste, avec les postes.
        api("save_event", event("Réveil", day(0), "00:00", day(0), "00:01"));
        View root = open();
        List<String> t = Host.texts(root);
        // Today's header anchors the checks. The line above it is the shift planning link and the
        // four after it are shift cells.
        int today = t.indexOf(Ui.dayHeader(day(0)));
        assertEquals("🏭 Planning des postes  ›", t.get(today - 1));
        assertEquals(Arrays.asList("CM", "M", "J", "J"), t.subList(today + 1, today + 5));
        assertEquals(0xFF1D4ED8, Host.withText(root, Ui.dayHeader(day(0))).getCurrentTextColor());
        // Dentiste appears below the header two days out.
        assertTrue(t.indexOf("Dentiste") > t.indexOf(Ui.dayHeader(day(2))));
        // Une garde commencée hier et pas finie : sous aujourd'hui, sans heure de début.
        api("save_event", event("Garde", day(-1), "08:00", day(1), "08:00"));
        Host.tap(root, "⟳");
        assertTrue(Host.waitFor(() -> Host.texts(root).contains("Garde"), 10000));
        t = Host.texts(root);
        // The ongoing Garde sits right after today's four shift cells, with "…" where a start time
        // would be.
        assertEquals(Arrays.asList("…", "Garde"), t.subList(today + 5, today + 7));
        // Plus de 5 000 occurrences : la fin de la liste le dit.
        for (int i = 0; i < 74; i++)
            api("save_event", event("Étirements", day(-7), "07:00", day(-7), "07:05").put("recurrence_type", "daily"));
        Host.tap(root, "⟳");
        assertTrue(Host.waitFor(() -> Host.withText(root, "Liste limitée aux 5 000") != null, 20000));

        // Tapping an occurrence starts EventEditActivity with the event id and that occurrence's
        // start, here two days out at 10:00.
        click(root, "Dentiste");
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EventEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(101, edit.getLongExtra("id", 0));
        assertEquals(Ui.isoDay(day(2)) + " 10:00:00", edit.getStringExtra("occ"));
        // Tapping the 🏭 link shows a view offering the 14 jours choice.
        click(root, "🏭");
        assertTrue(Host.texts(root).contains("14 jours"));
    }

    @Test
    public void monthGridSelectsOpensTheDayAndFetchesMonthsOutsideTheWindow() throws Exception {
        link();
        // Month view as a single grid, not in columns.
        prefs.setMonthColumns(false);
        View root = open();
        Host.tap(root, "Mois");
        assertNotNull(Host.withText(root, Ui.monthTitle(day(0))));
        String dentist = Ui.longDay(day(2)) + ", ";
        // The cell two days out carries a ● for its appointment.
        assertTrue(((TextView) described(root, dentist).get(0)).getText().toString().contains("●"));
        // The first tap selects the day and lists its appointments; a second tap on the same cell
        // opens the day view titled with the full date.
        described(root, dentist).get(0).performClick();
        Host.idle();
        List<String> t = Host.texts(root);
        assertTrue(t.indexOf("Dentiste") > t.indexOf(Ui.dayHeader(day(2))));
        described(root, dentist).get(0).performClick();
        Host.idle();
        assertNotNull(Host.withText(root, Ui.longDayYear(day(2))));

        Host.tap(root, "Mois");
        // Target: the first Tuesday of the month three months after the one two days out, found by
        // walking forward from the 1st. It must lie past Store.I.to, so its appointments can only
        // appear once that month is fetched.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day(2));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 3);
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) c.add(Calendar.DATE, 1);
        String yoga = Ui.longDay(c.getTimeInMillis()) + ", ";
        assertTrue(Ui.isoDay(c.getTimeInMillis()).compareTo(Store.I.to) > 0);
        // Three › steps reach that month; the wait covers the fetch.
        for (int i = 0; i < 3; i++) Host.tap(root, "›");
        assertNotNull(Host.withText(root, Ui.monthTitle(c.getTimeInMillis())));
        assertTrue(Host.waitFor(() -> !described(root, yoga).isEmpty(), 10000));
        // Auj. brings the grid back to the current month.
        Host.tap(root, "Auj.");
        assertNotNull(Host.withText(root, Ui.monthTitle(day(0))));
    }

    @Test
    @Config(qualifiers = "+w600dp")
    public void monthInColumnsDrawsEachDayAndACellTapOpensTheShiftPicker() throws Exception {
        link();
        View root = open();
        Host.tap(root, "Mois");
        // On a 600 dp wide screen, month view opens in columns with the 14-day span selected.
        assertTrue(Host.withText(root, "14 jours").isSelected());
        List<MonthRow> rows = rows(root, new ArrayList<>());
        // One header row plus one row per day, 14 in all.
        assertEquals(15, rows.size());
        assertEquals(Arrays.asList("CM", "J"), drawn(rows.get(0)));
        int moons = 0;
        // Each day row must draw its day number, and the ISO week number on the first row and on
        // Mondays only. One match is discounted when the week number equals the day number.
        for (int i = 1; i < 15; i++) {
            LocalDate d = LocalDate.now().plusDays(i - 1);
            List<String> t = drawn(rows.get(i));
            assertTrue(t.contains(String.valueOf(d.getDayOfMonth())));
            int week = d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
            assertEquals(t.toString(), i == 1 || d.getDayOfWeek().getValue() == 1 ? 1 : 0,
                    Collections.frequency(t, String.valueOf(week)) - (week == d.getDayOfMonth() ? 1 : 0));
            int q = Paper.moon(day(i - 1));
            // A moon icon must appear on each day Paper.moon marks; ++moons inside the assertion
            // counts them, and at least one is required.
            if (q >= 0) assertTrue(t + " " + d, t.contains(Paper.MOON_ICONS[q]) && ++moons > 0);
        }
        assertTrue(moons > 0);
        assertEquals(Arrays.asList("M", "J"), drawn(rows.get(1)).subList(0, 2));
        assertTrue(drawn(rows.get(1)).contains("Saint Julien"));
        assertTrue(drawn(rows.get(3)).contains("10:00 Dentiste"));
        // Léa's birthday four days out, with her age counted from 2015.
        assertTrue(drawn(rows.get(5)).contains("🎂 Léa MARTIN " + (LocalDate.now().plusDays(4).getYear() - 2015)));
        Host.tap(root, "›");
        // › moves the span on by 14 days.
        assertNotNull(Host.withText(root, Ui.period(day(14), day(27))));
        Host.tap(root, "▦");
        Host.tap(root, "☰  Mois");
        assertFalse(rows(root, new ArrayList<>()).isEmpty());

        // Le mois entier, jusqu'à un mois qui a un jour férié fixe.
        ArrayList<View> tabs = new ArrayList<>();
        root.findViewsWithText(tabs, "Mois", View.FIND_VIEWS_WITH_TEXT);
        // The last view reading Mois is tapped to show the whole month in columns.
        tabs.get(tabs.size() - 1).performClick();
        Host.idle();
        Calendar c = Calendar.getInstance();
        // › is tapped until the shown month's zero-based Calendar number is in this list.
        while (!Arrays.asList(0, 4, 6, 7, 10, 11).contains(c.get(Calendar.MONTH))) {
            Host.tap(root, "›");
            c.add(Calendar.MONTH, 1);
        }
        assertNotNull(Host.withText(root, Ui.monthTitle(c.getTimeInMillis())));
        rows = rows(root, new ArrayList<>());
        // Header plus one row per day, so day n is rows.get(n).
        assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH) + 1, rows.size());
        String month = Ui.isoDay(c.getTimeInMillis()).substring(0, 8);
        MonthRow holiday = null;
        for (Map.Entry<String, Integer> h : CalPro.holidays(c.get(Calendar.YEAR)).entrySet()) {
            if (!h.getKey().startsWith(month)) continue;
            // substring(8) is the day of month in yyyy-MM-dd, which indexes rows directly because
            // the header sits at 0.
            holiday = rows.get(Integer.parseInt(h.getKey().substring(8)));
            assertTrue(drawn(holiday).contains(S.t(h.getValue())));
        }
        float dp = main.getResources().getDisplayMetrics().density;
        // x is 36 dp plus 11 dp into the last holiday row found, which lands on Camille Martin's
        // shift cell, as the picker title shows.
        touch(holiday, 36 * dp + 11 * dp);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(picker).getTitle().toString().startsWith("Camille Martin · "));
        // Four items, as in the picker listed in the shift test: three shifts and Effacer.
        assertEquals(4, shadowOf(picker).getItems().length);
    }

    @Test
    public void dayViewShowsShiftCardsThenAllDayThenTimedWithTheNowLine() throws Exception {
        link();
        api("save_event", event("Brocante", day(0), null, day(0), null));
        api("save_event", event("Appel", day(0), "12:00", day(0), "12:30"));
        View root = open();
        Host.tap(root, "Jour");
        List<String> t = Host.texts(root);
        int at = 0;
        // Shift cards, then the all-day section, then the timed section.
        for (String s : new String[]{"Camille Martin · Matin", "Julien · Jour", "Toute la journée", "Brocante",
                "Horaires", "Appel"})
            assertTrue(s + " in " + t, at < (at = t.indexOf(s)));
        assertNotNull(Host.withText(root, "Maintenant · "));
        // Two days on, Julien has no shift and Dentiste shows, while the now line from today is
        // gone.
        Host.tap(root, "›");
        Host.tap(root, "›");
        t = Host.texts(root);
        assertTrue(t.containsAll(Arrays.asList("Julien · Aucun poste", "Dentiste")));
        assertFalse(t.toString().contains("Maintenant"));
    }

    @Test
    public void aShiftPickShowsAtOnceComesBackOnRefusalAndReachesTheServer() throws Exception {
        link();
        View root = open();
        // Shift cell labels end with today's long date.
        String today = ", " + Ui.longDay(day(0));
        // Refusée par le serveur (essai fini) : montrée tout de suite, puis remise avec le message.
        server.setTrialEnd(LocalDate.now().minusDays(1));
        described(root, "Camille Martin : Matin" + today).get(0).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"M  —  Matin", "S  —  Soir", "R  —  Repos", "∅  Effacer"},
                shadowOf(picker).getItems());
        // Item 3 is Effacer: the cell shows no shift at once, then returns to Matin with a toast
        // once the server refuses.
        shadowOf(picker).clickOnItem(3);
        assertFalse(described(root, "Camille Martin : Aucun poste" + today).isEmpty());
        assertTrue(Host.waitFor(() -> !described(root, "Camille Martin : Matin" + today).isEmpty(), 10000));
        assertEquals("✗ La période d'essai est terminée.", ShadowToast.getTextOfLatestToast());

        server.setTrialEnd(LocalDate.now().plusDays(30));
        described(root, "Camille Martin : Matin" + today).get(0).performClick();
        // Item 1 is Soir; the server must then hold 12 for today on the first member.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(described(root, "Camille Martin : Soir" + today).isEmpty());
        assertTrue(Host.waitFor(() -> {
            try {
                return api("list_events", null).getJSONObject("shifts").getJSONArray("members")
                        .getJSONObject(0).getJSONObject("days").optLong(Ui.isoDay(day(0))) == 12;
            } catch (Exception e) { return false; }
        }, 10000));

        // Julien's cells are read-only, and a tap only shows a toast.
        described(root, "Julien : Jour" + today).get(0).performClick();
        assertEquals("Julien : lecture seule", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stationeryEditsShowAtOnceAndOneDebouncedSaveReachesTheServer() throws Exception {
        link();
        View root = open();
        // Réglages opens the settings dialog that holds the Papeterie section.
        described(root, "Réglages").get(0).performClick();
        Host.idle();
        View s = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Host.texts(s).contains("Papeterie"));
        // After ↺, Paper.saturday is 0, the value an empty colour gives in
        // paperBirthdaysColoursAndMoons.
        click(s, "↺");
        assertEquals(0, Paper.saturday);
        // Each tap updates Paper at once, before any save.
        described(s, "Jours fériés #f97316").get(0).performClick();
        assertEquals(0xFFF97316, Paper.holiday);
        click(s, "Phases de la lune");
        assertFalse(Paper.moonsOn);
        described(s, "Pastel").get(0).performClick();
        assertEquals(0xFF06B6D4, Paper.sunday);
        click(s, "Dimanches");
        // 🌈 opens a free colour picker. Pressing at the hue bar's left edge and accepting moves
        // Sunday off the Pastel colour.
        click(s, "🌈");
        AlertDialog free = ShadowAlertDialog.getLatestAlertDialog();
        View hue = ((ViewGroup) shadowOf(free).getView()).getChildAt(1);
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 1, 0));
        free.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        String sunday = String.format("#%06x", Paper.sunday & 0xFFFFFF);
        assertNotEquals("#06b6d4", sunday);

        // Before the debounce delay the server still holds the earlier holiday colour.
        assertEquals("#ef4444", api("list_events", null).getJSONObject("paper").getString("holiday"));
        // After 600 ms of main-looper time one save carries the final state. That includes
        // Pastel's holiday colour, which replaced the swatch picked before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(Host.waitFor(() -> Host.withText(s, "✓ Enregistré") != null, 10000));
        JSONObject paper = api("list_events", null).getJSONObject("paper");
        assertEquals("#f43f5e", paper.getString("holiday"));
        assertEquals(sunday, paper.getString("sunday"));
        assertEquals(0, paper.getInt("moons"));

        // With the trial ended, the next debounced save fails and the dialog shows the warning.
        server.setTrialEnd(LocalDate.now().minusDays(1));
        described(s, "Dimanches #3b82f6").get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(Host.waitFor(() -> Host.withText(s, "⚠ La période d'essai est terminée.") != null, 10000));
    }

    // ---------- Les règles ----------

    @Test
    public void frenchPublicHolidaysOfAYearIncludeTheEasterBasedOnes() {
        Map<String, Integer> h = CalPro.holidays(2024);
        // Eleven public holidays in 2024.
        assertEquals(11, h.size());
        assertEquals(R.string.cp_h_newyear, (int) h.get("2024-01-01"));
        assertEquals(R.string.cp_h_victory, (int) h.get("2024-05-08"));
        assertEquals(R.string.cp_h_national, (int) h.get("2024-07-14"));
        assertEquals(R.string.cp_h_armistice, (int) h.get("2024-11-11"));
        // Pâques le 31 mars 2024, le 28 mars 2027, le 25 avril 2038 (au plus tard).
        for (String[] e : new String[][]{{"2024-04-01", "2024-05-09", "2024-05-20"},
                {"2027-03-29", "2027-05-06", "2027-05-17"}, {"2038-04-26", "2038-06-03", "2038-06-14"}}) {
            h = CalPro.holidays(Integer.parseInt(e[0].substring(0, 4)));
            assertEquals(R.string.cp_h_easter, (int) h.get(e[0]));
            assertEquals(R.string.cp_h_ascension, (int) h.get(e[1]));
            assertEquals(R.string.cp_h_whit, (int) h.get(e[2]));
        }
    }

    @Test
    public void fitKeepsChipsInOrderShrinksThemAndLeavesRoomForThePlus() {
        // The sums below show the shape of the call: widths, row width, minimum 20, gap 3, room
        // for "+N". At 200, 40+30+50 plus two gaps fits, so widths stay as asked.
        float[] need = {40, 30, 50};
        // Toutes tiennent : largeurs voulues.
        assertArrayEquals(need, Fit.share(need, 200, 20, 3, 10), 0.01f);
        // Toutes tiennent une fois rétrécies vers le minimum : la rangée est pleine.
        float[] w = Fit.share(need, 100, 20, 3, 10);
        assertEquals(3, w.length);
        assertEquals(100, w[0] + w[1] + w[2] + 2 * 3, 0.01f);
        assertTrue(w[0] < 40 && w[0] > 20 && w[2] < 50);
        // Certaines ne tiennent pas : les premières, et la place du "+N".
        w = Fit.share(need, 60, 20, 3, 10);
        assertEquals(2, w.length);
        assertEquals(60, w[0] + 3 + w[1] + 3 + 10, 0.01f);
        // Une pastille plus étroite que le minimum garde sa largeur.
        assertArrayEquals(new float[]{12, 20}, Fit.share(new float[]{12, 40, 40}, 50, 20, 3, 12), 0.01f);
        // Trop étroit : aucune, le "+N" seul.
        assertEquals(0, Fit.share(need, 25, 20, 3, 10).length);
    }

    @Test
    public void paperBirthdaysColoursAndMoons() throws Exception {
        // Keys are unquoted, which org.json's parser accepts.
        Paper.apply(new JSONObject("{paper: {holiday: '#112233', saturday: '', moons: 0}, contact_birthdays: ["
                + "{id: 1, agenda_id: 0, m: 2, d: 29, y: 1996, first: 'Hugo', last: 'Lefebvre'},"
                + "{id: 2, agenda_id: 0, m: 3, d: 1, y: null, first: '', last: 'Durand'},"
                + "{id: 3, agenda_id: 7, m: 5, d: 5, y: 2015, first: 'Léa', last: 'Martin'},"
                + "{id: 4, agenda_id: 0, m: 6, d: 1, y: 2030, first: 'Zoé', last: 'Petit'},"
                + "{id: 5, agenda_id: 0, m: 6, d: 1, y: 1850, first: 'Jean', last: 'Vautrinot'}]}"));
        // Couleurs : donnée, vide = aucune, absente = celle par défaut.
        assertEquals(0xFF112233, Paper.holiday);
        assertEquals(0, Paper.saturday);
        assertEquals(0xFF4A90E2, Paper.sunday);
        assertFalse(Paper.moonsOn);
        assertTrue(Paper.saintsOn);
        // 29 février : le 28 les années communes, le 29 les bissextiles.
        List<Model.Occ> none = new ArrayList<>();
        // A 29 February birth shows on the 28th in 2027, a common year; age 2027 − 1996 = 31. Last
        // names over six letters are cut to six capitals and a dot.
        Paper.Birthday b = Paper.birthdays(Ui.parse("2027-02-28"), none, true).get(0);
        assertEquals("Hugo LEFEBV.", b.label);
        assertEquals(31, b.age);
        assertTrue(Paper.birthdays(Ui.parse("2028-02-28"), none, true).isEmpty());
        assertEquals(32, Paper.birthdays(Ui.parse("2028-02-29"), none, true).get(0).age);
        // With false as the last argument the same day yields nothing.
        assertTrue(Paper.birthdays(Ui.parse("2027-02-28"), none, false).isEmpty());
        // Année inconnue : pas d'âge ; avant la naissance : rien ; avant 1900 : pas d'âge.
        b = Paper.birthdays(Ui.parse("2027-03-01"), none, true).get(0);
        assertEquals("Durand", b.label);
        assertEquals(0, b.age);
        // On 1 June 2027 Zoé, born 2030, is skipped, and Jean, born 1850, shows without an age.
        List<Paper.Birthday> june = Paper.birthdays(Ui.parse("2027-06-01"), none, true);
        assertEquals(1, june.size());
        assertEquals("Jean VAUTRI.", june.get(0).label);
        assertEquals(0, june.get(0).age);
        // D'un événement de l'agenda : le nom tiré du titre, l'âge, la fiche du contact rattaché.
        Model.Event e = Model.Event.parse(new JSONObject(
                "{id: 7, type: 'birthday', title: 'Anniversaire de Léa Martin', all_day: true, birth_year: 2015}"));
        // The agenda event names Léa Martin. The contact whose agenda_id is 7, the event's id,
        // supplies contactId 3, and the age is 2027 − 2015 = 12.
        b = Paper.birthdays(Ui.parse("2027-05-05"),
                Arrays.asList(Model.Occ.make(e, "2027-05-05 00:00:00", "2027-05-05 23:59:59")), true).get(0);
        assertEquals("Léa MARTIN", b.label);
        assertEquals(12, b.age);
        assertEquals(3, b.contactId);
        // Phases de lune connues (2024) : nouvelle 11/01, pleine 24/02, premier quartier 15/05, dernier 01/05.
        assertEquals(0, Paper.moon(Ui.parse("2024-01-11")));
        assertEquals(2, Paper.moon(Ui.parse("2024-02-24")));
        assertEquals(1, Paper.moon(Ui.parse("2024-05-15")));
        assertEquals(3, Paper.moon(Ui.parse("2024-05-01")));
        // The day after a new moon gives -1; only days carrying a phase return 0 to 3.
        assertEquals(-1, Paper.moon(Ui.parse("2024-01-12")));
    }

    @Test
    public void shiftsMergeKeepsKnownDaysAndAddsNewMembers() throws Exception {
        // apply loads Camille, on and editable, and Julien, off. merge then sends three members in
        // another order, with changes.
        Shifts.apply(new JSONObject("{shifts: {block: 'date', members: ["
                + "{uid: 1, name: 'Camille', on: true, canEdit: true, types: [{id: 11, code: 'M'}], days: {'2027-01-04': 11}},"
                + "{uid: 2, name: 'Julien', on: false, types: [{id: 21, code: 'J'}], days: {}}]}}"));
        Shifts.merge(new JSONObject("{shifts: {members: ["
                + "{uid: 2, name: 'Julien D.', on: true, types: [{id: 21, code: 'J'}, {id: 22, code: 'N'}], days: {'2027-02-01': 22}},"
                + "{uid: 3, name: 'Léo', on: true, types: [], days: {}},"
                + "{uid: 1, name: 'Camille', on: false, canEdit: true, types: [{id: 11, code: 'M'}, {id: 12, code: 'S'}],"
                + " days: {'2027-01-04': 12, '2027-02-02': 12}}]}}"));
        // Order is kept, with Léo appended. Camille's known 2027-01-04 stays 11 rather than the
        // merged 12, while her new 2027-02-02 day is added and her on flag stays true. Julien
        // takes the new name and types.
        List<Shifts.Member> m = Shifts.members();
        assertEquals(3, m.size());
        assertEquals(Arrays.asList(1L, 2L, 3L), Arrays.asList(m.get(0).uid, m.get(1).uid, m.get(2).uid));
        assertEquals(11, (long) m.get(0).days.get("2027-01-04"));
        assertEquals("S", m.get(0).at(Ui.parse("2027-02-02")).code);
        assertTrue(m.get(0).on);
        assertEquals("Julien D.", m.get(1).name);
        assertEquals("N", m.get(1).at(Ui.parse("2027-02-01")).code);
        assertEquals(3, Shifts.columns().size());
        // The 'date' block from apply survives the merge, which sends none.
        assertTrue(Shifts.afterDate);
    }

    @Test
    public void shortTitleDropsALeadingTimeOnlyWhenItIsTheEventsOwn() {
        long at = Ui.parse("2027-01-05 09:30");
        // A leading time, with its separator, is dropped only when it equals the event's start of
        // 9:30; against 10:30 it stays. A title that is only the time stays, and a trailing time
        // is left alone.
        assertEquals("Café", CalendarProService.shortTitle("9h30 - Café", at));
        assertEquals("Café", CalendarProService.shortTitle("09:30 → Café", at));
        assertEquals("9h30 Café", CalendarProService.shortTitle("9h30 Café", Ui.parse("2027-01-05 10:30")));
        assertEquals("09:30", CalendarProService.shortTitle("09:30", at));
        assertEquals("Café 9h30", CalendarProService.shortTitle("Café 9h30", at));
    }
}
