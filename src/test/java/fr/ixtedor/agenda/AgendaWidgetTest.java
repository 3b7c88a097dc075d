package fr.ixtedor.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The agenda widget on the home screen. */
public class AgendaWidgetTest extends AppTest {

    private int place() { return Host.place(AgendaWidget.class, R.layout.widget_agenda); }

    private static View widget(int id) { return Host.widget(id); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private static void tap(int id, int view) { Host.tapWidget(id, view); }

    private static RemoteViewsFactory rows(int id) { return Host.rows(AgendaWidgetService.class, id); }

    private List<String> column(RemoteViewsFactory f, int view) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < f.getCount(); i++) out.add(text(f.getViewAt(i).apply(ctx, null), view));
        return out;
    }

    private static Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    @Test
    public void placedAgendaWidgetListsTheNextAppointmentsThenOneRowADay() throws Exception {
        link();
        int id = place();
        long now = System.currentTimeMillis(), dentist = Ui.addDays(now, 2);
        View w = widget(id);
        assertEquals(Ui.capitalize(Ui.longDay(now)), text(w, R.id.w_title));
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean yoga = dow == Calendar.TUESDAY || dow == Calendar.THURSDAY;
        assertEquals(yoga ? "Rendez-vous aujourd'hui : 1" : "Rien aujourd'hui", text(w, R.id.w_count));
        assertEquals(Arrays.asList("CM", "J"), Host.texts(w.findViewById(R.id.w_hend)));

        List<String> titles = column(rows(id), R.id.i_title);
        int d = titles.indexOf("Dentiste");
        assertTrue(titles.toString(), d >= 0 && d < titles.indexOf("Match de foot")
                && titles.indexOf("Match de foot") < titles.indexOf("Journée pédagogique"));
        assertEquals(Ui.relDay(dentist) + " · 10:00", column(rows(id), R.id.i_when).get(d));

        tap(id, R.id.w_mode);
        assertEquals("☰", text(widget(id), R.id.w_mode));
        RemoteViewsFactory days = rows(id);
        assertEquals(31, days.getCount());
        assertTrue(column(days, R.id.d_day).get(0).endsWith(" " + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        assertEquals("10:00 Dentiste", column(days, R.id.d_text).get(2));

        tap(id, R.id.w_add);
        assertEquals(QuickAddActivity.class.getName(), started().getComponent().getClassName());
        // The gear's settings redraw it as the agenda widget it is, in the theme chosen.
        tap(id, R.id.pbw_gear);
        Activity cfg = Robolectric.buildActivity(CalendarProConfigure.class, started()).setup().get();
        Host.tap(cfg.getWindow().getDecorView(), "Sombre");
        Host.tap(cfg.getWindow().getDecorView(), "Enregistrer");
        Host.settle();
        assertNotNull(widget(id).findViewById(R.id.w_list));
        assertEquals(0xFFE8EAED, ((TextView) widget(id).findViewById(R.id.w_title)).getCurrentTextColor());
    }

    @Test
    public void aCalendarUntickedInTheWidgetsSettingsLeavesItsRows() throws Exception {
        link();
        int id = place();
        tap(id, R.id.pbw_gear);
        Activity cfg = Robolectric.buildActivity(CalendarProConfigure.class, started()).setup().get();
        Host.tap(cfg.getWindow().getDecorView(), "●  Personnel");
        Host.tap(cfg.getWindow().getDecorView(), "Enregistrer");
        Host.settle();
        // Personnel holds the dentist and the yoga class (Tuesdays and Thursdays, maybe today).
        assertEquals("Rien aujourd'hui", text(widget(id), R.id.w_count));
        List<String> titles = column(rows(id), R.id.i_title);
        assertTrue(titles.toString(), !titles.contains("Dentiste") && !titles.contains("Cours de yoga")
                && titles.contains("Match de foot") && titles.contains("Repas de quartier"));
        tap(id, R.id.w_mode);
        String days = column(rows(id), R.id.d_text).toString();
        assertTrue(days, !days.contains("Dentiste") && !days.contains("yoga") && days.contains("Match de foot"));
    }

    @Test
    public void updateAllReachesBothWidgetKinds() throws Exception {
        int agenda = place(), month = Host.place(CalendarProWidget.class, R.layout.widget_calpro);
        assertEquals(S.t(R.string.s_ouvrez_l_application_pour_la), text(widget(agenda), R.id.w_empty));
        assertEquals(S.t(R.string.s_ouvrez_d_abord_l_application), text(widget(month), R.id.cp_empty));
        WStyle.setMode(ctx, agenda, 1);
        assertEquals(0, rows(agenda).getCount());

        link();   // the sync ends with AgendaWidget.updateAll
        assertEquals(S.t(R.string.s_aucun_rendez_vous_a_venir), text(widget(agenda), R.id.w_empty));
        assertEquals("☰", text(widget(agenda), R.id.w_mode));
        assertEquals("", text(widget(month), R.id.cp_empty));
        assertEquals(Arrays.asList("CM", "J"), Host.texts(widget(month).findViewById(R.id.cp_hdate1)));
    }

    @Test
    public void theModeIsKeptPerWidget() throws Exception {
        link();
        int a = place(), b = place();
        tap(a, R.id.w_mode);
        AgendaWidget.updateAll(ctx);
        Host.settle();
        assertEquals("☰", text(widget(a), R.id.w_mode));
        assertEquals("▦", text(widget(b), R.id.w_mode));
        assertEquals(R.layout.widget_agenda_day, rows(a).getViewAt(0).getLayoutId());
        assertEquals(R.layout.widget_agenda_item, rows(b).getViewAt(0).getLayoutId());
        tap(a, R.id.w_mode);
        assertEquals(R.layout.widget_agenda_item, rows(a).getViewAt(0).getLayoutId());
    }

    @Test
    public void aTappedRowOpensItsAppointmentOrItsDay() throws Exception {
        link();
        int id = place();
        long dentist = Ui.addDays(System.currentTimeMillis(), 2);
        RemoteViewsFactory f = rows(id);
        Host.tapRow(widget(id), R.id.w_list, f, column(f, R.id.i_title).indexOf("Dentiste"));
        Intent edit = started();
        assertEquals(EventEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(101, edit.getLongExtra("id", 0));
        assertEquals(Ui.isoDay(dentist) + " 10:00", edit.getStringExtra("occ").substring(0, 16));

        tap(id, R.id.w_mode);
        Host.tapRow(widget(id), R.id.w_list, rows(id), 2);
        Intent day = started();
        assertEquals(MainActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(Ui.startOfDay(dentist), day.getLongExtra(MainActivity.EXTRA_OPEN_DAY, 0));
    }
}
