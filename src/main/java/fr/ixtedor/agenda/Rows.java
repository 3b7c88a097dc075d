/*
 * Builds the views of the appointment list: day headers (with shift cells when Shifts reports
 * columns), white rounded event rows with a colour bar, time, title and a summary line, and a
 * centred empty-state text. A tap on a row opens EventEditActivity for that event and occurrence
 * with request code REQ_EDIT, so the calling activity can react to the result.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fabrique des lignes de la liste des rendez-vous.
 */
final class Rows {
    private Rows() {}

    /** En-tête de jour, suivi des cellules d'équipes s'il y a des colonnes. */
    static View dayHeader(Activity a, long day, boolean today) {
        // Today's header is drawn in blue, other days in grey.
        TextView h = Ui.text(a, Ui.dayHeader(day), 14, today ? 0xFF1D4ED8 : 0xFF5F6368, true);
        h.setPadding(Ui.dp(a, 18), Ui.dp(a, 16), Ui.dp(a, 18), Ui.dp(a, 6));
        // With no shift columns the header is returned on its own; otherwise it shares a row with
        // the day's cells, aligned to the bottom.
        if (Shifts.columns().isEmpty()) return h;   // sans grille : en-tête nu
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.BOTTOM);
        row.addView(h, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginEnd(Ui.dp(a, 12));
        lp.topMargin = Ui.dp(a, 8);
        lp.bottomMargin = Ui.dp(a, 6);
        row.addView(ShiftViews.cells(a, day, true), lp);
        return row;
    }

    /** Une ligne rendez-vous : barre de couleur · heure · titre/sous-titre. */
    static View event(Activity a, Model.Occ o, long now) {
        LinearLayout r = new LinearLayout(a);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(Ui.dp(a, 60));
        r.setPadding(Ui.dp(a, 14), Ui.dp(a, 8), Ui.dp(a, 14), Ui.dp(a, 8));
        r.setBackground(Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 14, a));

        View bar = new View(a);
        bar.setBackground(Ui.round(o.ev.colorInt(), 0, 3, a));
        r.addView(bar, new LinearLayout.LayoutParams(Ui.dp(a, 5), Ui.dp(a, 40)));

        // An occurrence that began before today (one that spans several days) shows "…" instead of
        // a start time it no longer has on this day.
        TextView time = Ui.text(a, o.ev.allDay ? S.t(R.string.s_journee)
                : (o.start < Ui.startOfDay(now) ? "…" : Ui.hm(o.start)), 14, 0xFF202124, true);
        time.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        time.setPaddingRelative(Ui.dp(a, 10), 0, Ui.dp(a, 6), 0);
        time.setSingleLine(true);
        r.addView(time, new LinearLayout.LayoutParams(Ui.dp(a, 76), -2));

        LinearLayout texts = new LinearLayout(a);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = Ui.text(a, o.title(), 15, 0xFF202124, true);
        title.setMaxLines(2);                                  // titres longs : coupés, pas hors écran
        title.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title);
        TextView sub = Ui.text(a, subtitle(o, now), 12, 0xFF5F6368, false);
        sub.setMaxLines(2);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(sub);

        r.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

        // Screen readers get the title, time label and, if set, the location.
        r.setContentDescription(o.title() + ", " + o.timeLabel(now)
                + (o.ev.location.isEmpty() ? "" : ", " + o.ev.location));
        r.setOnClickListener(v -> a.startActivityForResult(new Intent(a, EventEditActivity.class)
                .putExtra("id", o.ev.id).putExtra("occ", o.startStr), REQ_EDIT));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(Ui.dp(a, 12), 0, Ui.dp(a, 12), Ui.dp(a, 8));
        r.setLayoutParams(lp);
        return r;
    }

    static final int REQ_EDIT = 11;

    /** Sous-ligne discrète : lieu · agenda · récurrence · 🔔 · visibilité · propriétaire. */
    static String subtitle(Model.Occ o, long now) {
        // The line starts with the time label, then each part is added only when it applies. For
        // example, a private event of your own with a location and a reminder reads "label · 📍
        // place · 🔔".
        StringBuilder s = new StringBuilder(o.timeLabel(now));
        if (!o.ev.location.isEmpty()) s.append(" · 📍 ").append(o.ev.location);
        // Birthdays show neither a calendar name nor a repeat marker, even though they recur.
        if (o.ev.calendar != null && !o.ev.birthday()) s.append(" · ").append(o.ev.calendar);
        if (o.ev.recurring() && !o.ev.birthday()) s.append(" · 🔁");
        if (o.ev.reminder >= 0 || (o.ev.birthday() && o.ev.birthdayReminder >= 0)) s.append(" · 🔔");
        // Private events show no visibility label; every other value is shown through
        // Ui.shareLabel.
        if (!"private".equals(o.ev.visibility))
            s.append(" · ").append(Ui.shareLabel(o.ev.visibility));
        // The owner's name is added only for events that are not yours.
        if (!o.ev.mine && !o.ev.ownerName.isEmpty()) s.append(S.t(R.string.s_de_2)).append(o.ev.ownerName);
        return s.toString();
    }

    static TextView empty(Activity a, String text) {
        TextView t = Ui.text(a, text, 14, 0xFF5F6368, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(a, 24), Ui.dp(a, 32), Ui.dp(a, 24), Ui.dp(a, 32));
        return t;
    }
}
