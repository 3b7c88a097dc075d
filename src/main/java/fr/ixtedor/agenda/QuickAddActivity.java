/*
 * A single-screen quick-add form for a new appointment: a title field, three day chips (today,
 * tomorrow, another date), a time chip and an all-day toggle. Every click handler only updates the
 * fields `dayChoice`, `otherDay`, `minutes` and `allDay`, then calls style() to repaint the chips
 * from them. save() turns the same fields into a JSON event, posts it on a background thread and
 * reports back on the main thread. moreOptions() passes the same values as extras to
 * EventEditActivity and closes this screen.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

// Saisie minimale en UN écran : titre, jour, créneau (prochaine heure → +1 h),
// puis le lien discret « plus d'options » ouvre l'éditeur complet avec tout pré-rempli.
public class QuickAddActivity extends Activity {

    /**
     * Stays null when no token is stored, because onCreate returns before building the form;
     * style() and save() are only reachable once it exists.
     */
    private EditText title;
    private TextView add;
    private TextView timeChip, allDayChip;
    /**
     * Indexes 0..2 line up with the values of dayChoice, which style() relies on to highlight the
     * selected chip.
     */
    private final List<TextView> dayChips = new ArrayList<>();
    /**
     * Bound to the main looper so the worker thread in save() can hand UI updates and finish()
     * back to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * `saving` blocks a second submission while a request is in flight; `allDay` drops the start
     * and end times from the event.
     */
    private boolean saving, allDay;
    private int dayChoice = 0;   // 0 aujourd'hui · 1 demain · 2 autre
    /**
     * Start time as minutes since midnight, for example 900 for 15:00; hm() and the time picker
     * split it with /60 and %60.
     */
    private int minutes;
    /**
     * Start of the day picked in the date dialog; it is used only while dayChoice is 2.
     */
    private long otherDay;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Prefs prefs = new Prefs(this);
        Store.I.loadCache(this);
        // Keeps the keyboard open for immediate typing and resizes the window so the buttons stay
        // above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The default slot is the next full hour, capped at 23:00. At 14:37 the hour is 14, so
        // this gives 15 × 60 = 900 (15:00). At 23:10 the cap gives 23 × 60 = 1380 (23:00).
        minutes = Math.min(23, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) * 60;
        // The date picker first opens on the day after tomorrow, since today and tomorrow already
        // have their own chips.
        otherDay = Ui.addDays(Ui.startOfDay(System.currentTimeMillis()), 2);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 16));
        root.setBackgroundColor(getColor(R.color.widget_bg));
        root.addView(Ui.text(this, S.t(R.string.s_nouveau_rendez_vous), 18, getColor(R.color.widget_text), true));

        // Without a token, only a hint is shown and the form is never built, so `title`, `add` and
        // the chips stay unset.
        if (!prefs.hasToken()) {
            TextView note = Ui.text(this, S.t(R.string.s_ouvrez_d_abord_l_application), 14, getColor(R.color.widget_muted), false);
            note.setPadding(0, Ui.dp(this, 10), 0, 0);
            root.addView(note);
            setContentView(root);
            return;
        }

        title = Ui.field(this, S.t(R.string.s_ex_dentiste), null);
        title.setTextColor(getColor(R.color.widget_text));
        title.setHintTextColor(getColor(R.color.widget_muted));
        title.setBackground(getDrawable(R.drawable.widget_chip));
        title.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done action submits exactly like the Add button.
        title.setOnEditorActionListener((v, a, e) -> { save(); return true; });
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-1, -2);
        tl.topMargin = Ui.dp(this, 12);
        root.addView(title, tl);

        LinearLayout days = row();
        String[] labels = {S.t(R.string.s_aujourd_hui), S.t(R.string.s_demain), S.t(R.string.s_autre_jour)};
        for (int i = 0; i < 3; i++) {
            TextView chip = chip(labels[i]);
            final int idx = i;
            chip.setOnClickListener(v -> {
                // The third chip opens a date picker seeded from `otherDay`, and the choice is
                // only switched to 2 once a date is confirmed; cancelling leaves the previous
                // choice in place.
                if (idx == 2) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(otherDay);
                    new DatePickerDialog(this, (dp, y, m_, d) -> {
                        Calendar c = Calendar.getInstance();
                        // clear() removes the current time fields, so the result is midnight of
                        // the picked date. The zero-based month from the picker matches what
                        // Calendar expects.
                        c.clear();
                        c.set(y, m_, d);
                        otherDay = c.getTimeInMillis();
                        dayChoice = 2;
                        style();
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();
                } else {
                    dayChoice = idx;
                    style();
                }
            });
            days.addView(chip, chipParams());
            dayChips.add(chip);
        }
        root.addView(days);

        LinearLayout when = row();
        timeChip = chip("");
        // Uses a 24-hour picker seeded from the current slot; choosing a time also turns all-day
        // off.
        timeChip.setOnClickListener(v -> new TimePickerDialog(this, (tp, h, m) -> {
            minutes = h * 60 + m;
            allDay = false;
            style();
        }, minutes / 60, minutes % 60, true).show());
        when.addView(timeChip, chipParams());
        allDayChip = chip(S.t(R.string.s_journee_entiere));
        // Toggling all-day keeps `minutes`, so turning it back off restores the previous time.
        allDayChip.setOnClickListener(v -> { allDay = !allDay; style(); });
        when.addView(allDayChip, chipParams());
        root.addView(when);

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        actions.setPadding(0, Ui.dp(this, 16), 0, 0);
        TextView more = Ui.text(this, S.t(R.string.s_plus_d_options), 15, getColor(R.color.widget_accent), true);
        more.setPaddingRelative(Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        more.setOnClickListener(v -> moreOptions());
        // A weight of 1 with zero width makes the link take the remaining space, which pushes
        // Cancel and Add to the end.
        actions.addView(more, new LinearLayout.LayoutParams(0, -2, 1));
        TextView cancel = Ui.text(this, S.t(R.string.s_annuler), 15, getColor(R.color.widget_muted), true);
        cancel.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        cancel.setOnClickListener(v -> finish());
        actions.addView(cancel);
        add = Ui.text(this, S.t(R.string.s_ajouter), 15, getColor(R.color.widget_on_accent), true);
        add.setGravity(Gravity.CENTER);
        add.setBackground(getDrawable(R.drawable.widget_btn));
        add.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), 0);
        add.setOnClickListener(v -> save());
        actions.addView(add, new LinearLayout.LayoutParams(-2, Ui.dp(this, 42)));
        root.addView(actions);

        setContentView(root);
        // The first repaint gives the chips their initial colours and labels, since chip() creates
        // them without a text colour.
        style();
        title.requestFocus();
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(this);
        r.setPadding(0, Ui.dp(this, 10), 0, 0);
        return r;
    }

    private TextView chip(String label) {
        TextView t = Ui.text(this, label, 14, 0, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        return t;
    }

    private LinearLayout.LayoutParams chipParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, Ui.dp(this, 40));
        p.rightMargin = Ui.dp(this, 6);
        return p;
    }

    private void paint(TextView t, boolean on) {
        t.setBackground(getDrawable(on ? R.drawable.widget_btn : R.drawable.widget_chip));
        t.setTextColor(getColor(on ? R.color.widget_on_accent : R.color.widget_text));
    }

    /** Début du jour choisi (sélecteur). */
    private long day() {
        // Today and tomorrow are computed from the current time at each call, not stored, so they
        // stay correct if the screen stays open past midnight.
        long base = Ui.startOfDay(System.currentTimeMillis());
        if (dayChoice == 1) return Ui.addDays(base, 1);
        if (dayChoice == 2) return otherDay;
        return base;
    }

    /** L'heure choisie (sélecteur) au format HH:mm. */
    private String hm() {
        // Locale.US keeps ASCII digits whatever the device language; 540 minutes becomes "09:00".
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private void style() {
        for (int i = 0; i < dayChips.size(); i++) paint(dayChips.get(i), dayChoice == i);
        // Once a date is picked, the third chip shows that date instead of its generic label.
        dayChips.get(2).setText(dayChoice == 2 ? Ui.shortDay(otherDay) : S.t(R.string.s_autre_jour));
        timeChip.setText("🕘 " + hm());
        // The time chip and the all-day chip are painted as opposites, so exactly one looks
        // selected.
        paint(timeChip, !allDay);
        paint(allDayChip, allDay);
    }

    /** Lien « plus d'options » : passe TOUT à l'éditeur complet. */
    private void moreOptions() {
        // Hands over the title, ISO day, HH:mm time and all-day flag. NEW_TASK is added to the
        // intent before starting the editor.
        startActivity(new Intent(this, EventEditActivity.class)
                .putExtra("title", title.getText().toString().trim())
                .putExtra("date", Ui.isoDay(day()))
                .putExtra("time", hm())
                .putExtra("all_day", allDay)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    private void save() {
        // Ignores repeated taps or Done actions while a save is running.
        if (saving) return;
        String titre = title.getText().toString().trim();
        // An empty or blank title shows an error on the field and sends nothing.
        if (titre.isEmpty()) { title.setError(S.t(R.string.s_donnez_un_titre_au_rendez)); return; }
        saving = true;
        add.setText("…");
        final Prefs prefs = new Prefs(this);
        final long day = day();
        // The end is one hour after the start, clamped to 23:59 so it stays on the same day: a
        // 15:00 start ends at 16:00, and a 23:00 start ends at 23:59 (1439) instead of 24:00.
        final int endMin = Math.min(23 * 60 + 59, minutes + 60);

        new Thread(() -> {
            try {
                JSONObject ev = new JSONObject();
                ev.put("title", titre);
                ev.put("all_day", allDay);
                ev.put("start_date", Ui.isoDay(day));
                ev.put("end_date", Ui.isoDay(day));
                // All-day events carry only dates, with no start_time or end_time.
                if (!allDay) {
                    ev.put("start_time", hm());
                    ev.put("end_time", String.format(Locale.US, "%02d:%02d", endMin / 60, endMin % 60));
                }
                // calendar_id is sent only when the default calendar is positive and still exists
                // in the store; otherwise it is left out of the JSON.
                if (prefs.defaultCalendar() > 0 && Store.I.calendar(prefs.defaultCalendar()) != null)
                    ev.put("calendar_id", prefs.defaultCalendar());
                ev.put("visibility", prefs.share());
                ev.put("recurrence_type", "none");
                // A negative default reminder is sent as JSON null; otherwise its value is sent.
                ev.put("reminder", prefs.defaultReminder() < 0 ? JSONObject.NULL : prefs.defaultReminder());

                new Api(prefs).post("save_event", ev);
                // The store is refreshed before closing so the new appointment shows up in the
                // app's data.
                Store.I.refresh(getApplicationContext());
                handler.post(() -> {
                    Ui.toast(this, S.t(R.string.s_rendez_vous_ajoute));
                    finish();
                });
            } catch (Api.ApiException e) {
                // Server-side errors reset the button and show the exception message. Any other
                // failure shows the offline message. In both cases the user can try again.
                handler.post(() -> { saving = false; add.setText(S.t(R.string.s_ajouter)); Ui.toast(this, "✗ " + e.getMessage()); });
            } catch (Exception e) {
                handler.post(() -> { saving = false; add.setText(S.t(R.string.s_ajouter)); Ui.toast(this, S.t(R.string.s_hors_connexion_le_rendez_vous)); });
            }
        }).start();
    }
}
