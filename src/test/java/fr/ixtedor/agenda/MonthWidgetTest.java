/*
 * Tests the home-screen month widget: its title, the per-day cells that CalendarProService
 * supplies, moving between months, CalendarProConfigure, day taps that open DayActivity, and the
 * colour, source-filtering and week-number rules of CalPro and CalendarProService. The private
 * helpers wrap Host to place a widget, read its drawn view, tap its views and get the cell factory
 * of a widget id. dom, monthFromNow and monthOf do date arithmetic with the default Calendar and
 * time zone. Tests that call CalPro or CalendarProService directly use widget ids 5, 7, 9 and 11
 * without placing a widget.
 */
package fr.ixtedor.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The month widget on the home screen, its settings and the day it opens. */
public class MonthWidgetTest extends AppTest {

    private AppWidgetManager manager() { return AppWidgetManager.getInstance(ctx); }

    private int place() { return Host.place(CalendarProWidget.class, R.layout.widget_calpro); }

    private static View widget(int id) { return Host.widget(id); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private static void tap(int id, int view) { Host.tapWidget(id, view); }

    /** The cells of a column, as the launcher asks CalendarProService for them. */
    private static RemoteViewsFactory cells(int id) { return Host.rows(CalendarProService.class, id); }

    /**
     * Returns the 1-based day of the month of t, so dom(t) - 1 is t's index in a cell list that
     * starts on day 1.
     */
    private static int dom(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Moves to day 1 before adding n months, so the result is always in the target month and keeps
     * the current time of day. For example, from 31 March with n = -1 it gives 1 February.
     */
    private long monthFromNow(int n) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, n);
        return c.getTimeInMillis();
    }

    @Test
    public void placedMonthWidgetShowsTheMonthAndItsCellsAndNavigates() throws Exception {
        link();
        int id = place();
        long now = System.currentTimeMillis();
        assertEquals(Ui.monthTitle(now), text(widget(id), R.id.cp_title));
        RemoteViewsFactory f = cells(id);
        // There is one cell for each day of the current month, with no padding cells before day 1.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), f.getCount());
        // Today's cell: its number, both members' shifts of the seed, the saint of the day.
        List<String> today = Host.texts(f.getViewAt(dom(now) - 1).apply(ctx, null));
        // The first text of today's cell must begin with its day number followed by a space.
        assertTrue(today.toString(), today.get(0).startsWith(dom(now) + " "));
        assertTrue(today.toString(), today.containsAll(Arrays.asList("M", "J", "Saint Julien")));

        // Next moves one month forward, two taps on previous land one month before now, and
        // tapping the title returns to the current month.
        tap(id, R.id.cp_next);
        assertEquals(Ui.monthTitle(monthFromNow(1)), text(widget(id), R.id.cp_title));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(monthFromNow(1));
        assertEquals(next.getActualMaximum(Calendar.DAY_OF_MONTH), cells(id).getCount());
        tap(id, R.id.cp_prev);
        tap(id, R.id.cp_prev);
        assertEquals(Ui.monthTitle(monthFromNow(-1)), text(widget(id), R.id.cp_title));
        tap(id, R.id.cp_title);
        assertEquals(Ui.monthTitle(now), text(widget(id), R.id.cp_title));

        // Wide enough for two months.
        Bundle wide = new Bundle();
        // A minimum width of 500 gives room for two months, and the title then joins both month
        // titles with " – ".
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 500);
        manager().updateAppWidgetOptions(id, wide);
        Host.settle();
        assertEquals(Ui.monthTitle(now) + " – " + Ui.monthTitle(monthFromNow(1)), text(widget(id), R.id.cp_title));
    }

    @Test
    public void widgetSettingsAreSavedAndRedrawnAndACancelledConfigureStaysCancelled() throws Exception {
        link();
        int id = place();
        tap(id, R.id.cp_gear);
        // The gear tap starts the configuration activity through the application, so the intent is
        // read from the application's shadow and then used to build that activity.
        Intent gear = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity cfg = Robolectric.buildActivity(CalendarProConfigure.class, gear).setup().get();
        View root = cfg.getWindow().getDecorView();
        Host.tap(root, "Sombre");
        Host.tap(root, "Numéros de semaine");
        Host.tap(root, "Enregistrer");
        // On saving, the activity returns RESULT_OK with the widget id in EXTRA_APPWIDGET_ID.
        assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());
        assertEquals(id, shadowOf(cfg).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        Host.settle();
        // Redrawn in the dark theme; Mondays without their week number.
        assertEquals(0xFFE8EAED, ((TextView) widget(id).findViewById(R.id.cp_title)).getCurrentTextColor());
        RemoteViewsFactory f = cells(id);
        for (int i = 0; i < 7; i++)
            assertEquals(View.GONE, f.getViewAt(i).apply(ctx, null).findViewById(R.id.c_week).getVisibility());

        // Placing a second one: the launcher opens the settings, the user backs out.
        int other = place();
        Activity cancelled = Robolectric.buildActivity(CalendarProConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, other)).setup().get();
        Host.tap(cancelled.getWindow().getDecorView(), "Sombre");
        // Backing out after picking the dark theme must finish the activity with RESULT_CANCELED
        // and leave the theme of the new widget at 0, so nothing chosen there is saved.
        cancelled.onBackPressed();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals(0, CalPro.theme(ctx, other));
    }

    @Test
    public void aDayTappedInTheWidgetOpensDayActivityOnThatDay() throws Exception {
        link();
        int id = place();
        long dentist = Ui.addDays(System.currentTimeMillis(), 2);
        // When the dentist date is on or after the first of next month, the widget moves forward
        // one month so that the date's cell exists.
        if (Ui.daysBetween(monthFromNow(1), dentist) >= 0) tap(id, R.id.cp_next);
        Host.tapRow(widget(id), R.id.cp_list, cells(id), dom(dentist) - 1);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DayActivity.class.getName(), open.getComponent().getClassName());

        Activity day = Robolectric.buildActivity(DayActivity.class, open).setup().get();
        View root = day.getWindow().getDecorView();
        List<String> texts = Host.texts(root);
        // The first text of DayActivity is the capitalised long date of the tapped day.
        assertEquals(Ui.capitalize(Ui.longDayYear(dentist)), texts.get(0));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("10:00", "Dentiste")));
        Host.tap(root, "Dentiste");
        Intent edit = shadowOf(day).getNextStartedActivity();
        assertEquals(EventEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the event id, and its "occ" extra begins with the day and the
        // 10:00 start. Only the first 16 characters are compared.
        assertEquals(101, edit.getLongExtra("id", 0));
        assertEquals(Ui.isoDay(dentist) + " 10:00", edit.getStringExtra("occ").substring(0, 16));
        Host.tap(root, "Ouvrir dans l'application");
        Intent main = shadowOf(day).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Opening the day in the app passes the start of that day in EXTRA_OPEN_DAY.
        assertEquals(Ui.startOfDay(dentist), main.getLongExtra(MainActivity.EXTRA_OPEN_DAY, 0));
    }

    @Test
    public void cellColoursComeFromThePalettePicksOrFromTheAccountsStationery() throws Exception {
        link();
        Set<String> none = new HashSet<>();
        // When the second argument is false, accent, Sunday and holiday come from CalPro.COLORS at
        // the indexes passed (1, 4 and 5), and Saturday and weekday read 0. When it is true, the
        // same getters return the fixed values below instead of the picks.
        CalPro.save(ctx, 5, false, false, 0, 0, 1, 4, 5, 1, true, true, none);
        assertEquals(CalPro.COLORS[1], CalPro.accent(ctx, 5));
        assertEquals(CalPro.COLORS[4], CalPro.sunday(ctx, 5));
        assertEquals(CalPro.COLORS[5], CalPro.holiday(ctx, 5));
        assertEquals(0, CalPro.saturday(ctx, 5));
        assertEquals(0, CalPro.weekday(ctx, 5));
        CalPro.save(ctx, 5, true, false, 0, 0, 1, 4, 5, 1, true, true, none);
        assertEquals(0xFF22C55E, CalPro.accent(ctx, 5));
        assertEquals(0xFF4A90E2, CalPro.sunday(ctx, 5));
        assertEquals(0xFFEF4444, CalPro.holiday(ctx, 5));
        assertEquals(0xFFE0F2FE, CalPro.saturday(ctx, 5));
        assertEquals(0, CalPro.weekday(ctx, 5));
    }

    /**
     * Builds the cell list of widget 7 from the start of t's month and returns t's cell, so
     * settings saved for widget 7 apply to it.
     */
    private CalendarProService.Day cell(long t) {
        return CalendarProService.days(ctx, 7, Ui.startOfDay(monthOf(t))).get(dom(t) - 1);
    }

    /**
     * Steps back dom(t) - 1 days to the first of t's month at the same time of day. For example,
     * the 17th steps back 16 days.
     */
    private static long monthOf(long t) { return Ui.addDays(t, 1 - dom(t)); }

    private static List<String> titles(CalendarProService.Day d) {
        List<String> out = new ArrayList<>();
        for (Model.Occ o : d.occs) out.add(o.ev.title);
        return out;
    }

    @Test
    public void hiddenSourcesLeaveTheCells() throws Exception {
        link();
        long now = System.currentTimeMillis();
        // 14 July of next year is used for the holiday cell, and that cell must carry "Fête
        // nationale" until holidays are hidden.
        long july14 = Ui.parse((Calendar.getInstance().get(Calendar.YEAR) + 1) + "-07-14");
        assertTrue(titles(cell(Ui.addDays(now, 5))).contains("Journée pédagogique"));
        assertTrue(titles(cell(Ui.addDays(now, 9))).contains("Repas de quartier"));
        // A birthday is a cell's birthday, never one of its events.
        CalendarProService.Day lea = cell(Ui.addDays(now, 4));
        assertEquals("Léa MARTIN", lea.birthdays.get(0).label);
        assertFalse(titles(lea).contains("Anniversaire de Léa Martin"));
        assertEquals("Fête nationale", cell(july14).holiday);

        // After this hidden set is saved for widget 7, the two events, the birthday and the
        // holiday seen above are gone, while Dentiste stays.
        CalPro.save(ctx, 7, false, false, 0, 0, 0, 2, 3, 1, true, true,
                new HashSet<>(Arrays.asList("2", "o", "b", "h")));
        assertFalse(titles(cell(Ui.addDays(now, 5))).contains("Journée pédagogique"));
        assertFalse(titles(cell(Ui.addDays(now, 9))).contains("Repas de quartier"));
        assertTrue(cell(Ui.addDays(now, 4)).birthdays.isEmpty());
        assertNull(cell(july14).holiday);
        assertTrue(titles(cell(Ui.addDays(now, 2))).contains("Dentiste"));
    }

    @Test
    public void monthOffsetsCrossTheYearEnd() {
        Calendar now = Calendar.getInstance();
        int m = now.get(Calendar.MONTH), y = now.get(Calendar.YEAR);
        // The offset counts months from the current one: 11 - m lands on December of this year,
        // and month(ctx, 9, 1) is the month after it, January of next year.
        CalPro.setOffset(ctx, 9, 11 - m);
        assertEquals(y + "-12-01", Ui.isoDay(CalendarProWidget.month(ctx, 9)));
        assertEquals((y + 1) + "-01-01", Ui.isoDay(CalendarProWidget.month(ctx, 9, 1)));
        // -m - 1 goes one month before January of this year, which is December of last year.
        CalPro.setOffset(ctx, 9, -m - 1);
        assertEquals((y - 1) + "-12-01", Ui.isoDay(CalendarProWidget.month(ctx, 9)));
        assertEquals(y + "-01-01", Ui.isoDay(CalendarProWidget.month(ctx, 9, 1)));
        // With 25 - m, for example m = 3 (April) gives 22 months: 8 to December, 12 more to the
        // next December, then 2 to February of y + 2. The result must also be at the start of that
        // day.
        CalPro.setOffset(ctx, 9, 25 - m);
        long feb = CalendarProWidget.month(ctx, 9);
        assertEquals((y + 2) + "-02-01", Ui.isoDay(feb));
        assertEquals(Ui.startOfDay(feb), feb);
    }

    /**
     * Builds a Day for iso holding the given number of all-day events titled E0, E1 and so on,
     * fills a day-cell RemoteViews for widget 11 and returns the cell text, the week text and the
     * week view's visibility as a string.
     */
    private String[] fill(String iso, int events) throws Exception {
        CalendarProService.Day d = new CalendarProService.Day();
        d.day = Ui.parse(iso);
        for (int i = 0; i < events; i++)
            d.occs.add(Model.Occ.make(Model.Event.parse(new JSONObject().put("id", i).put("title", "E" + i)
                    .put("all_day", true)), iso, iso));
        RemoteViews r = new RemoteViews(ctx.getPackageName(), R.layout.widget_calpro_day);
        CalendarProService.fill(ctx, 11, r, d, 0);
        View v = r.apply(ctx, null);
        return new String[] {text(v, R.id.c_text), text(v, R.id.c_week),
                String.valueOf(v.findViewById(R.id.c_week).getVisibility())};
    }

    @Test
    public void fillWritesTheIsoWeekOnMondaysAndCountsWhatDoesNotFit() throws Exception {
        // 28 December 2026 is a Monday in ISO week 53. With six events, the text ends at E3 and
        // counts the two that do not fit as "+2".
        String[] monday = fill("2026-12-28", 6);
        assertTrue(monday[0], monday[0].endsWith("▌E3  +2"));
        assertEquals("53", monday[1]);
        // 4 January 2027 is the Monday of ISO week 1, four events fit without a "+" count, and a
        // Tuesday has an empty week text.
        assertEquals("1", fill("2027-01-04", 4)[1]);
        assertFalse(fill("2027-01-04", 4)[0].contains("+"));
        assertEquals("", fill("2027-01-05", 0)[1]);
        // Saving widget 11 with the eleventh argument false makes c_week GONE even on a Monday.
        CalPro.save(ctx, 11, false, false, 0, 0, 0, 2, 3, 1, false, true, new HashSet<>());
        assertEquals(String.valueOf(View.GONE), fill("2027-01-04", 1)[2]);
    }
}
