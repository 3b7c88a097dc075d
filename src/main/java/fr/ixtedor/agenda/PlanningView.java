/*
 * Scrollable list of upcoming occurrences grouped under day headers. rebuild() clears and refills
 * it from Store.I and a fresh Prefs on every call, so it must be called again whenever the data or
 * the settings change. The shifts button appears only if setColumnsListener was called before
 * rebuild() and Shifts reports columns.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/** Vue Planning : liste déroulante des prochains rendez-vous, groupés par jour. */
final class PlanningView extends ScrollView {
    private final Activity activity;
    private final LinearLayout list;
    private Runnable openColumns;

    PlanningView(Activity activity) {
        super(activity);
        this.activity = activity;
        setFillViewport(true);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // Leaves 96dp of empty space below the last row.
        list.setPadding(0, 0, 0, Ui.dp(activity, 96f));
        addView(list, new FrameLayout.LayoutParams(-1, -2));
    }

    void setColumnsListener(Runnable r) { openColumns = r; }

    void rebuild() {
        list.removeAllViews();
        Prefs prefs = new Prefs(activity);
        // The connect prompt appears only when there is neither a valid token nor loaded store
        // data; a loaded store is still listed without a token.
        if (!prefs.hasToken() && !Store.I.loaded) {
            list.addView(Rows.empty(activity,
                    S.t(R.string.s_connectez_l_application_a_votre_2)));
            return;
        }
        // Asks for at most 400 upcoming occurrences.
        List<Model.Occ> occs = Store.I.upcoming(prefs, 400);
        // bouton d'accès aux colonnes de planning
        if (!Shifts.columns().isEmpty() && openColumns != null) {
            Button b = Ui.button(activity, "🏭 " + S.t(R.string.cp_shifts) + "  ›", false);
            b.setOnClickListener(vv -> openColumns.run());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(Ui.dp(activity, 12f), 0, Ui.dp(activity, 12f), 0);
            list.addView(b, lp);
            // jour courant sans RDV : son en-tête est affiché quand même
            long t0 = Ui.startOfDay(System.currentTimeMillis());
            // When the shifts button is shown and no listed occurrence falls on today, today's header
            // is added anyway, so the button is always followed by today's date.
            if (occs.isEmpty() || occs.get(0).start >= Ui.addDays(t0, 1))
                list.addView(Rows.dayHeader(activity, t0, true));
        }
        if (occs.isEmpty()) {
            list.addView(Rows.empty(activity, S.t(Store.I.loaded
                    ? R.string.s_aucun_rendez_vous_a_venir_2
                    : R.string.s_chargement_de_l_agenda)));
            return;
        }
        long today = Ui.startOfDay(System.currentTimeMillis());
        long lastDay = Long.MIN_VALUE;
        for (Model.Occ o : occs) {
            long day = Ui.startOfDay(o.start);
            // lastDay starts at Long.MIN_VALUE, so the first occurrence always opens a header.
            // Occurrences that started before today are clamped to today, which groups them under
            // one "today" header.
            if (day < today) day = today; // les jours passés encore affichés groupent sous "Aujourd'hui"
            if (day != lastDay) {
                lastDay = day;
                list.addView(Rows.dayHeader(activity, day, day == today));
            }
            list.addView(Rows.event(activity, o, day));
        }
        // The truncation note is added after the rows, at the end of the list.
        if (Store.I.truncated)
            list.addView(Rows.empty(activity, S.t(R.string.s_liste_limitee_aux_5_000)));
    }
}
