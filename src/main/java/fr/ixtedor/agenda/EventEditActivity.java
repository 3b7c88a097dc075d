/*
 * The event editor, built in code like Réglages: a bar with ← and the screen's title, then white
 * cards of labelled fields and choices. Started with `id` and `occ` (a row, a notification) it
 * opens that occurrence's event from the Store: the user's own events get the whole form filled
 * in from the event (the series' first occurrence gives the times) and a delete button, which for
 * a repeating event offers the whole series or only the tapped date. Events someone else shares
 * and birthdays show read-only details, and only the member's own reminder can change: each pick
 * goes to set_reminder at once (birthdays count it in weeks). Without `id` it is a new
 * appointment: `date`, `time` and `all_day` (quick add, the + button) give its start, else the
 * next hour, for one hour. save_event, delete_event and set_reminder run on a plain thread that
 * refreshes the Store, then posts back through the main-thread handler; a save or a delete then
 * returns RESULT_OK and closes. The form's changes are seen by comparing the save_event body with
 * the one it started from, so back asks before dropping them.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Éditeur de rendez-vous : nouveau, modification, suppression ; lecture seule pour les autres. */
public class EventEditActivity extends Activity {

    private static final String[] RECURRENCES = {"none", "daily", "weekly", "monthly", "yearly"};
    private static final int[] RECURRENCE_LABELS = {R.string.s_ne_se_repete_pas, R.string.s_chaque_jour,
            R.string.s_chaque_semaine, R.string.s_chaque_mois, R.string.s_chaque_annee};
    /** Unité de « Tous les N », par répétition (aucune pour « none »). */
    private static final int[] UNITS = {0, R.string.s_jour_s, R.string.s_semaine_s, R.string.s_unit_mois, R.string.s_an_s};
    /** Jours ISO 1 (lundi) à 7 (dimanche). */
    private static final int[] DAY_LABELS = {R.string.s_lu, R.string.s_ma, R.string.s_me, R.string.s_je,
            R.string.s_ve, R.string.s_sa, R.string.s_di};
    /** Rappel d'anniversaire, en semaines avant ; -1 = aucun. */
    private static final int[] WEEKS = {-1, 0, 1, 2};
    private static final int[] WEEK_LABELS = {R.string.s_aucun_rappel, R.string.s_le_jour_j,
            R.string.s_1_semaine_avant, R.string.s_deux_semaines_avant};

    private final Handler h = new Handler(Looper.getMainLooper());
    private Prefs prefs;

    /** L'occurrence ouverte et son événement ; null pour un nouveau rendez-vous. */
    private Model.Occ occ;
    private Model.Event ev;

    private EditText title, location, notes, interval;
    private boolean allDay;
    /** Début et fin, heure locale. Déplacer le début déplace la fin d'autant. */
    private long start, end;
    private TextView startDay, startTime, endDay, endTime;
    /** Agendas du compte ; calendarId 0 = l'agenda par défaut du serveur. */
    private final List<Model.Cal> cals = new ArrayList<>();
    private long calendarId;
    private TextView calendarBtn;
    private Form.Share share;
    private String recurrence = "none";
    private final Set<Integer> days = new TreeSet<>();
    /** Fin de la répétition ; 0 = sans date de fin. */
    private long until;
    private View recurrenceBox, daysBox;
    private TextView recurrenceBtn, unit, untilBtn;
    private final List<TextView> dayChips = new ArrayList<>();
    /** Minutes avant (semaines pour un anniversaire) ; -1 = aucun rappel. */
    private int reminder;
    private TextView reminderBtn;

    /** Corps de save_event à l'ouverture : s'il diffère, il y a des changements. */
    private String initial;
    /** Un envoi est en cours : pas de second. */
    private boolean busy;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        Store.I.loadCache(this);
        long id = getIntent().getLongExtra("id", 0);
        if (id != 0) {
            occ = Store.I.find(id, getIntent().getStringExtra("occ"));
            if (occ == null) {
                Ui.toast(this, S.t(R.string.s_rendez_vous_introuvable_actualisez_l));
                finish();
                return;
            }
            ev = occ.ev;
        }
        // Ni à moi ni modifiable : les rendez-vous partagés par un proche et les anniversaires.
        boolean readOnly = ev != null && (!ev.mine || ev.birthday());

        ScrollView outer = new ScrollView(this);
        outer.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 32));
        root.setFitsSystemWindows(true);
        outer.addView(root);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 24f, 0xFF202124, true);
        back.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> onBackPressed());
        bar.addView(back);
        int heading = ev == null ? R.string.s_nouveau_rendez_vous
                : !readOnly ? R.string.s_modifier_le_rendez_vous
                : ev.birthday() ? R.string.s_anniversaire : R.string.s_rendez_vous_partage;
        bar.addView(Ui.text(this, S.t(heading), 22f, 0xFF202124, true));
        root.addView(bar);
        root.addView(space(8));

        if (readOnly) details(root);
        else form(root);
        setContentView(outer);
        if (!readOnly) initial = body().toString();
    }

    @Override
    public void onBackPressed() {
        if (initial == null || body().toString().equals(initial)) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_fermer_sans_enregistrer))
                .setPositiveButton(android.R.string.ok, (d, w) -> finish())
                .setNegativeButton(S.t(R.string.s_annuler), null)
                .show();
    }

    // --- petits helpers ---------------------------------------------------------

    private LinearLayout card(LinearLayout root) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 16, this));
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(this, 10);
        root.addView(c, lp);
        return c;
    }

    private View space(int dpHeight) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, Ui.dp(this, dpHeight)));
        return v;
    }

    private TextView label(String s) {
        TextView t = Ui.text(this, s, 13f, 0xFF5F6368, true);
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        return t;
    }

    private TextView line(String s) {
        TextView t = Ui.text(this, s, 15f, 0xFF202124, false);
        t.setPadding(0, Ui.dp(this, 8), 0, 0);
        return t;
    }

    private TextView choice(View.OnClickListener l) {
        TextView t = Ui.text(this, "", 15f, 0xFF202124, false);
        t.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
        t.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        t.setOnClickListener(l);
        return t;
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    private void addButton(LinearLayout into, String label, boolean primary, View.OnClickListener l) {
        Button b = Ui.button(this, label, primary);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 12);
        into.addView(b, lp);
    }

    // --- formulaire -------------------------------------------------------------

    private void form(LinearLayout root) {
        String titre;
        if (ev != null) {
            titre = ev.title;
            allDay = ev.allDay;
            // La série se modifie d'un bloc : sa première occurrence donne le début et la fin.
            start = Ui.parse(ev.baseStart);
            end = Ui.parse(ev.baseEnd);
            recurrence = ev.recurrenceType;
            days.addAll(ev.recDays);
            until = ev.recEnd == null ? 0 : Ui.parse(ev.recEnd);
            reminder = ev.reminder;
        } else {
            titre = getIntent().getStringExtra("title");
            allDay = getIntent().getBooleanExtra("all_day", false);
            String date = getIntent().getStringExtra("date");
            String time = getIntent().getStringExtra("time");
            // Sans heure donnée : la prochaine heure pleine (23 h au plus tard), pour une heure.
            if (time == null) time = String.format(java.util.Locale.US, "%02d:00",
                    Math.min(23, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1));
            start = Ui.parse((date != null ? date : Ui.isoDay(System.currentTimeMillis())) + " " + time);
            end = start + 3600000L;
            reminder = prefs.defaultReminder();
        }

        LinearLayout c = card(root);
        c.addView(label(S.t(R.string.s_titre)));
        title = Ui.field(this, S.t(R.string.s_ex_dentiste_reunion_de_l), titre);
        c.addView(title);
        Switch allDaySwitch = new Switch(this);
        allDaySwitch.setText(S.t(R.string.s_journee_entiere));
        allDaySwitch.setTextSize(15);
        allDaySwitch.setTextColor(0xFF202124);
        allDaySwitch.setMinHeight(Ui.dp(this, 48));
        allDaySwitch.setChecked(allDay);
        allDaySwitch.setOnCheckedChangeListener((s, on) -> { allDay = on; showWhen(); });
        c.addView(allDaySwitch, new LinearLayout.LayoutParams(-1, -2));
        c.addView(label(S.t(R.string.s_debut)));
        startDay = choice(v -> pickDay(true));
        startTime = choice(v -> pickTime(true));
        c.addView(when(startDay, startTime));
        c.addView(label(S.t(R.string.s_fin)));
        endDay = choice(v -> pickDay(false));
        endTime = choice(v -> pickTime(false));
        c.addView(when(endDay, endTime));
        showWhen();

        c = card(root);
        c.addView(label(S.t(R.string.s_lieu)));
        location = Ui.field(this, S.t(R.string.s_adresse_salle_facultatif), ev != null ? ev.location : null);
        c.addView(location);
        c.addView(label(S.t(R.string.s_notes)));
        notes = Ui.field(this, "", ev != null ? ev.notes : null);
        notes.setSingleLine(false);
        notes.setMinLines(2);
        c.addView(notes);

        c = card(root);
        c.addView(label(S.t(R.string.s_agenda)));
        synchronized (Store.I) {
            for (Model.Cal cal : Store.I.calendars) if (cal.mine) cals.add(cal);
        }
        calendarId = ev != null ? ev.calendarId : prefs.defaultCalendar();
        if (calendar() == null) calendarId = 0;
        if (cals.isEmpty()) {
            c.addView(Ui.text(this, S.t(R.string.s_aucun_agenda_charge_le_rendez), 13f, 0xFF5F6368, false));
        } else {
            calendarBtn = choice(v -> pickCalendar());
            c.addView(calendarBtn);
            showCalendar();
        }
        c.addView(label(S.t(R.string.s_partage)));
        share = new Form.Share(this, prefs.shareOptions(), ev != null ? ev.visibility : prefs.share());
        c.addView(share.group);

        c = card(root);
        c.addView(label(S.t(R.string.s_repetition)));
        recurrenceBtn = choice(v -> pickRecurrence());
        c.addView(recurrenceBtn);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout every = row();
        every.setPadding(0, Ui.dp(this, 8), 0, 0);
        every.addView(Ui.text(this, S.t(R.string.s_tous_les), 15f, 0xFF202124, false));
        interval = Ui.field(this, "", String.valueOf(ev != null ? ev.recInterval : 1));
        interval.setInputType(InputType.TYPE_CLASS_NUMBER);
        interval.setGravity(Gravity.CENTER);
        every.addView(interval, new LinearLayout.LayoutParams(Ui.dp(this, 64), -2));
        unit = Ui.text(this, "", 15f, 0xFF202124, false);
        every.addView(unit);
        box.addView(every);
        LinearLayout weekdays = new LinearLayout(this);
        weekdays.setOrientation(LinearLayout.VERTICAL);
        weekdays.addView(label(S.t(R.string.s_quels_jours)));
        LinearLayout chips = row();
        for (int i = 0; i < 7; i++) {
            final int iso = i + 1;
            TextView chip = Ui.text(this, S.t(DAY_LABELS[i]), 14f, 0xFF202124, true);
            chip.setGravity(Gravity.CENTER);
            chip.setOnClickListener(v -> {
                if (!days.remove(iso)) days.add(iso);
                showRecurrence();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1);
            lp.rightMargin = Ui.dp(this, 4);
            chips.addView(chip, lp);
            dayChips.add(chip);
        }
        weekdays.addView(chips);
        box.addView(weekdays);
        daysBox = weekdays;
        box.addView(label(S.t(R.string.s_fin_de_la_repetition)));
        untilBtn = choice(v -> pickUntil());
        box.addView(untilBtn);
        c.addView(box);
        recurrenceBox = box;
        showRecurrence();

        c = card(root);
        c.addView(label(S.t(R.string.s_rappel)));
        reminderBtn = choice(v -> new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_rappel))
                .setSingleChoiceItems(Ui.reminderLabels(), Ui.reminderIndex(reminder), (d, w) -> {
                    reminder = Ui.REMINDERS[w];
                    showReminder();
                    d.dismiss();
                })
                .show());
        c.addView(reminderBtn);
        showReminder();

        addButton(root, S.t(R.string.s_enregistrer), true, v -> save());
        if (ev != null) addButton(root, S.t(R.string.s_supprimer_ce_rendez_vous), false, v -> delete());
    }

    /** Une ligne jour + heure ; l'heure prend un tiers. */
    private View when(TextView day, TextView time) {
        LinearLayout r = row();
        r.addView(day, new LinearLayout.LayoutParams(0, -2, 2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.leftMargin = Ui.dp(this, 8);
        r.addView(time, lp);
        return r;
    }

    private void showWhen() {
        startDay.setText(Ui.dateButton(start));
        startTime.setText(Ui.hm(start));
        endDay.setText(Ui.dateButton(end));
        endTime.setText(Ui.hm(end));
        // Une journée entière n'a pas d'heure.
        startTime.setVisibility(allDay ? View.GONE : View.VISIBLE);
        endTime.setVisibility(allDay ? View.GONE : View.VISIBLE);
    }

    private void pickDay(boolean isStart) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(isStart ? start : end);
        new DatePickerDialog(this, (p, y, m, d) -> {
            c.set(y, m, d);
            move(isStart, c.getTimeInMillis());
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
    }

    private void pickTime(boolean isStart) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(isStart ? start : end);
        new TimePickerDialog(this, (p, hour, min) -> {
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, min);
            move(isStart, c.getTimeInMillis());
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }

    /** Le début emmène la fin (même durée) ; la fin bouge seule. */
    private void move(boolean isStart, long t) {
        if (isStart) {
            end += t - start;
            start = t;
        } else {
            end = t;
        }
        showWhen();
    }

    private Model.Cal calendar() {
        for (Model.Cal cal : cals) if (cal.id == calendarId) return cal;
        return null;
    }

    /** « Agenda par défaut » d'abord (celui du serveur), puis les agendas du compte. */
    private void pickCalendar() {
        String[] names = new String[cals.size() + 1];
        names[0] = S.t(R.string.s_agenda_par_defaut);
        int checked = 0;
        for (int i = 0; i < cals.size(); i++) {
            names[i + 1] = cals.get(i).name;
            if (cals.get(i).id == calendarId) checked = i + 1;
        }
        new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_agenda))
                .setSingleChoiceItems(names, checked, (d, w) -> {
                    calendarId = w == 0 ? 0 : cals.get(w - 1).id;
                    showCalendar();
                    d.dismiss();
                })
                .show();
    }

    private void showCalendar() {
        Model.Cal cal = calendar();
        calendarBtn.setText((cal == null ? S.t(R.string.s_agenda_par_defaut) : cal.name) + "   ▾");
    }

    private void pickRecurrence() {
        String[] labels = new String[RECURRENCES.length];
        for (int i = 0; i < labels.length; i++) labels[i] = S.t(RECURRENCE_LABELS[i]);
        new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_repetition))
                .setSingleChoiceItems(labels, recurrenceIndex(), (d, w) -> {
                    recurrence = RECURRENCES[w];
                    // Une semaine sans jour choisi : celui du début.
                    if (w == 2 && days.isEmpty()) days.add(isoDay(start));
                    showRecurrence();
                    d.dismiss();
                })
                .show();
    }

    private int recurrenceIndex() {
        for (int i = 0; i < RECURRENCES.length; i++) if (RECURRENCES[i].equals(recurrence)) return i;
        return 0;
    }

    /** Jour ISO de t : 1 lundi … 7 dimanche. */
    private static int isoDay(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    private void pickUntil() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(until != 0 ? until : start);
        DatePickerDialog dp = new DatePickerDialog(this, (p, y, m, d) -> {
            c.set(y, m, d);
            until = Ui.startOfDay(c.getTimeInMillis());
            showRecurrence();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        dp.setButton(DialogInterface.BUTTON_NEUTRAL, S.t(R.string.s_sans_date_de_fin), (d, w) -> {
            until = 0;
            showRecurrence();
        });
        dp.show();
    }

    private void showRecurrence() {
        int i = recurrenceIndex();
        recurrenceBtn.setText(S.t(RECURRENCE_LABELS[i]) + "   ▾");
        recurrenceBox.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
        if (i > 0) unit.setText(S.t(UNITS[i]));
        daysBox.setVisibility(i == 2 ? View.VISIBLE : View.GONE);
        for (int k = 0; k < 7; k++) {
            boolean on = days.contains(k + 1);
            dayChips.get(k).setBackground(Ui.round(on ? 0xFF1D4ED8 : 0xFFF1F4F8, 0, 12, this));
            dayChips.get(k).setTextColor(on ? 0xFFFFFFFF : 0xFF202124);
        }
        untilBtn.setText((until == 0 ? S.t(R.string.s_sans_date_de_fin)
                : S.t(R.string.s_jusqu_au) + Ui.dateButton(until)) + "   ▾");
    }

    private void showReminder() {
        String text;
        if (ev != null && ev.birthday()) {
            int i = weekIndex(reminder);
            // Un délai que l'appli ne propose pas a été réglé sur le site.
            text = i < 0 ? S.t(R.string.s_rappel_regle_sur_le_site) : S.t(WEEK_LABELS[i]);
        } else {
            text = Ui.reminderLabel(reminder);
        }
        reminderBtn.setText("🔔  " + text + "   ▾");
    }

    private static int weekIndex(int weeks) {
        for (int i = 0; i < WEEKS.length; i++) if (WEEKS[i] == weeks) return i;
        return -1;
    }

    /** Le corps de save_event tel que le formulaire le donne. */
    private JSONObject body() {
        Map<String, Object> o = new LinkedHashMap<>();
        if (ev != null) o.put("id", ev.id);
        o.put("title", title.getText().toString().trim());
        o.put("all_day", allDay);
        o.put("start_date", Ui.isoDay(start));
        o.put("end_date", Ui.isoDay(end));
        if (!allDay) {
            o.put("start_time", Ui.hm(start));
            o.put("end_time", Ui.hm(end));
        }
        // Sans agenda choisi, le serveur prend l'agenda par défaut du compte.
        if (calendarId > 0) o.put("calendar_id", calendarId);
        o.put("visibility", share.value());
        o.put("location", location.getText().toString().trim());
        o.put("notes", notes.getText().toString().trim());
        o.put("recurrence_type", recurrence);
        if (!"none".equals(recurrence)) {
            Map<String, Object> r = new LinkedHashMap<>();
            int n;
            try {
                n = Math.max(1, Integer.parseInt(interval.getText().toString().trim()));
            } catch (NumberFormatException e) {
                n = 1;
            }
            r.put("interval", n);
            if ("weekly".equals(recurrence)) r.put("days", new JSONArray(days));
            // Le jour du mois réglé ailleurs est gardé (0 = celui du début).
            if ("monthly".equals(recurrence)) r.put("day", ev != null ? ev.recDay : 0);
            r.put("end_date", until == 0 ? JSONObject.NULL : Ui.isoDay(until));
            o.put("recurrence", new JSONObject(r));
        }
        o.put("reminder", reminder < 0 ? JSONObject.NULL : reminder);
        return new JSONObject(o);
    }

    private void save() {
        if (busy) return;
        // Un titre vide ou blanc est refusé sur le champ, sans rien envoyer.
        if (title.getText().toString().trim().isEmpty()) {
            title.setError(S.t(R.string.s_donnez_un_titre_au_rendez));
            return;
        }
        send("save_event", body(), () -> close(R.string.s_rendez_vous_enregistre));
    }

    /** Un rendez-vous qui se répète : toute la série ou seulement la date ouverte. */
    private void delete() {
        if (busy) return;
        if (ev.recurring()) {
            new AlertDialog.Builder(this)
                    .setTitle(S.t(R.string.s_rendez_vous_qui_se_repete))
                    .setItems(new String[]{S.t(R.string.s_toute_la_serie),
                            S.t(R.string.s_seulement_le) + Ui.longDay(occ.start)}, (d, w) -> remove(w == 1))
                    .setNegativeButton(S.t(R.string.s_annuler), null)
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(S.t(R.string.s_supprimer_ce_rendez_vous_2))
                    .setMessage("« " + ev.title + " »" + S.t(R.string.s_sera_supprime_de_votre_agenda))
                    .setPositiveButton(S.t(R.string.s_supprimer), (d, w) -> remove(false))
                    .setNegativeButton(S.t(R.string.s_annuler), null)
                    .show();
        }
    }

    private void remove(boolean oneDate) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", ev.id);
        if (oneDate) o.put("date", occ.day());
        send("delete_event", new JSONObject(o), () -> close(oneDate
                ? R.string.s_date_supprimee_de_la_serie : R.string.s_rendez_vous_supprime));
    }

    private void close(int message) {
        Ui.toast(this, S.t(message));
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Envoie l'action sur un fil à part, puis actualise le Store pour que le planning la montre.
     * Réussite : done sur le fil principal ; échec : un toast, et le formulaire reste tel quel.
     */
    private void send(String action, JSONObject body, Runnable done) {
        busy = true;
        Context app = getApplicationContext();
        new Thread(() -> {
            String error = null;
            try {
                new Api(prefs).post(action, body);
                Store.I.refresh(app);
            } catch (Api.ApiException e) {
                error = "✗ " + e.getMessage();
            } catch (Exception e) {
                error = S.t(R.string.s_hors_connexion_rien_n_a);
            }
            String failed = error;
            h.post(() -> {
                busy = false;
                if (failed != null) Ui.toast(this, failed);
                else done.run();
            });
        }).start();
    }

    // --- lecture seule ----------------------------------------------------------

    /** Qui le partage, quand, où ; seul le rappel du membre se règle, envoyé aussitôt. */
    private void details(LinearLayout root) {
        LinearLayout c = card(root);
        TextView name = Ui.text(this, occ.title(), 20f, 0xFF202124, true);
        name.setPadding(0, Ui.dp(this, 12), 0, 0);
        c.addView(name);
        c.addView(line(Ui.capitalize(Ui.longDayYear(occ.start)) + " · " + occ.timeLabel(occ.start)));
        if (!ev.location.isEmpty()) c.addView(line("📍 " + ev.location));
        if (!ev.notes.isEmpty()) c.addView(line(ev.notes));
        if (!ev.mine) {
            c.addView(line(S.t(R.string.s_partage_par)
                    + (ev.ownerName.isEmpty() ? S.t(R.string.s_un_proche) : ev.ownerName)
                    + (ev.calendar != null ? " · " + ev.calendar : "") + " · " + Ui.shareLabel(ev.visibility)));
        }
        if (ev.birthday() && ev.birthYear > 0) c.addView(line(S.t(R.string.s_ne_e_en) + ev.birthYear));

        c = card(root);
        c.addView(label(S.t(R.string.s_rappel)));
        boolean birthday = ev.birthday();
        reminder = birthday ? ev.birthdayReminder : ev.reminder;
        String[] labels = new String[WEEKS.length];
        for (int i = 0; i < labels.length; i++) labels[i] = S.t(WEEK_LABELS[i]);
        reminderBtn = choice(v -> new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_rappel))
                .setSingleChoiceItems(birthday ? labels : Ui.reminderLabels(),
                        birthday ? Math.max(0, weekIndex(reminder)) : Ui.reminderIndex(reminder), (d, w) -> {
                            d.dismiss();
                            setReminder(birthday ? WEEKS[w] : Ui.REMINDERS[w]);
                        })
                .show());
        c.addView(reminderBtn);
        showReminder();
        TextView hint = Ui.text(this, S.t(R.string.s_lecture_seule_vous_pouvez_choisir), 12f, 0xFF5F6368, false);
        hint.setPadding(0, Ui.dp(this, 8), 0, 0);
        c.addView(hint);
    }

    /** set_reminder ; un anniversaire garde son rappel en minutes et change celui en semaines. */
    private void setReminder(int value) {
        if (busy) return;
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", ev.id);
        if (ev.birthday()) {
            o.put("reminder", ev.reminder < 0 ? JSONObject.NULL : ev.reminder);
            o.put("birthday_reminder", value < 0 ? JSONObject.NULL : value);
        } else {
            o.put("reminder", value < 0 ? JSONObject.NULL : value);
        }
        send("set_reminder", new JSONObject(o), () -> {
            reminder = value;
            showReminder();
            Ui.toast(this, S.t(value < 0 ? R.string.s_rappel_retire : R.string.s_rappel_enregistre));
            setResult(RESULT_OK);
        });
    }
}
