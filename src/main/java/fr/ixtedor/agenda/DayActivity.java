/*
 * One day opened from a home-screen widget: a small dialog with that day's appointments, then its
 * birthdays, or a note when there is neither, and two actions below: add an appointment on that
 * day (the editor with its date) or open the day in the app (MainActivity through
 * EXTRA_OPEN_DAY). The day comes as open_day_ms or, without it, as the ISO day at the end of the
 * data URI. A tap on an appointment opens the editor on that occurrence; a birthday tied to a
 * contact offers the contact's page on the website. openWeb opens a page of the website in the
 * browser.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Une journée ouverte depuis un widget. */
public class DayActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Le jour : l'extra des cases, sinon "AAAA-MM-JJ" en fin d'URI.
        long extra = getIntent().getLongExtra(MainActivity.EXTRA_OPEN_DAY, 0L);
        Uri data = getIntent().getData();
        final long day = Ui.startOfDay(extra != 0 || data == null ? extra : Ui.parse(data.getLastPathSegment()));
        Prefs prefs = new Prefs(this);
        Store.I.loadCache(this);
        List<Model.Occ> occs = Store.I.day(prefs, day);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 16));
        root.setBackgroundColor(getColor(R.color.widget_bg));
        root.addView(Ui.text(this, Ui.capitalize(Ui.longDayYear(day)), 18, getColor(R.color.widget_text), true));

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, Ui.dp(this, 10), 0, 0);
        // Les anniversaires viennent à part, avec l'âge et la fiche du contact.
        for (Model.Occ o : occs) if (!o.ev.birthday()) list.addView(Rows.event(this, o, day));
        for (Paper.Birthday bd : Paper.birthdays(day, occs, prefs.showBirthdays())) {
            LinearLayout r = new LinearLayout(this);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            r.addView(Ui.text(this, "🎂 " + bd.label + (bd.age > 0 ? " " + bd.age : ""), 15,
                    getColor(R.color.widget_text), true), new LinearLayout.LayoutParams(0, -2, 1));
            if (bd.contactId != 0) {
                TextView contact = Ui.text(this, S.t(R.string.cp_day_contact), 14, getColor(R.color.widget_accent), true);
                contact.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), 0, Ui.dp(this, 8));
                contact.setOnClickListener(v -> openWeb(this, "/agenda/index.php?contact=" + bd.contactId));
                r.addView(contact);
            }
            list.addView(r);
        }
        if (list.getChildCount() == 0) list.addView(Rows.empty(this, S.t(R.string.cp_day_empty)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        actions.setPadding(0, Ui.dp(this, 16), 0, 0);
        TextView open = Ui.text(this, S.t(R.string.cp_day_open), 15, getColor(R.color.widget_accent), true);
        open.setPaddingRelative(Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        open.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class).putExtra(MainActivity.EXTRA_OPEN_DAY, day)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
        actions.addView(open, new LinearLayout.LayoutParams(0, -2, 1));
        TextView add = Ui.text(this, S.t(R.string.cp_day_add), 15, getColor(R.color.widget_on_accent), true);
        add.setGravity(Gravity.CENTER);
        add.setBackground(getDrawable(R.drawable.widget_btn));
        add.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), 0);
        add.setOnClickListener(v -> {
            startActivity(new Intent(this, EventEditActivity.class).putExtra("date", Ui.isoDay(day))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        });
        actions.addView(add, new LinearLayout.LayoutParams(-2, Ui.dp(this, 42)));
        root.addView(actions);
        setContentView(root);
    }

    /** Ouvre une page du site dans le navigateur. */
    static void openWeb(Activity a, String path) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Prefs.SERVER_URL + path)));
        } catch (RuntimeException ignored) {}
    }
}
