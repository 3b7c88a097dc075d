/*
 * The agenda widget's provider. Not written yet (its own issue): updateAll only redraws the month
 * widgets for now.
 */
package fr.ixtedor.agenda;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Widget agenda. */
public class AgendaWidget extends AppWidgetProvider {

    /** Une rangée du mode « un jour par rangée ». */
    static final class Day {
        long day;
        List<Model.Occ> occs = new ArrayList<>();
    }

    static void updateAll(Context c) { CalendarProWidget.updateAll(c); }

    static List<Model.Occ> items(Context c, int id) { return new ArrayList<>(); }

    static List<Day> monthDays(Context c, int id) { return new ArrayList<>(); }

    static List<Shifts.Member> columns(Context c, int id) { return new ArrayList<>(); }
}
