/*
 * Builds a settings screen in code for one home-screen widget instance, lets the user change that
 * widget's options, and saves them. onCreate reads the current values through CalPro into fields.
 * It then builds a scrolling column of checkboxes, radio groups, colour rows and a slider whose
 * listeners only update those fields, with refreshPreview redrawing a sample tile as the theme and
 * transparency change. Nothing is stored until save runs, which writes every field, redraws the
 * widget and reports success to the launcher.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/** Configuration du widget Calendar Pro. */
public class CalendarProConfigure extends Activity {

    /**
     * The widget instance being configured, taken from the launching intent; it stays invalid if
     * the intent carries no id.
     */
    private int wid = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * theme is 0 to 3 and font 0 to 2, matching the radio values below; accent, sunday and holiday
     * are indexes into CalPro.COLORS; transp is a percentage kept in steps of 10.
     */
    private int theme, transp, accent, sunday, holiday, font;
    private boolean weeks, emoji, account, fit;
    /**
     * Keys of the sources not shown in the widget: calendar ids as strings, plus "o", "b", "h" and
     * "s" for the fixed entries added below.
     */
    private final Set<String> hidden = new HashSet<>();
    private TextView preview, transpLabel;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Set before anything else so that leaving by back or by the early finish reports a
        // cancelled configuration to the launcher.
        setResult(RESULT_CANCELED);
        wid = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (wid == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }

        theme = CalPro.theme(this, wid);
        transp = CalPro.transparency(this, wid);
        // The last argument is the index used when nothing is stored yet, so a new widget starts
        // with palette entries 0, 2 and 3.
        accent = CalPro.idx(this, wid, "accent", 0);
        sunday = CalPro.idx(this, wid, "sunday", 2);
        holiday = CalPro.idx(this, wid, "holiday", 3);
        font   = CalPro.font(this, wid);
        weeks  = CalPro.weeks(this, wid);
        emoji  = CalPro.emojis(this, wid);
        account= CalPro.accountColors(this, wid);
        fit    = CalPro.fit(this, wid);
        hidden.addAll(CalPro.hidden(this, wid));
        // Fills Store.I.calendars from the cache so the calendar list below has entries before any
        // network access.
        Store.I.loadCache(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFFFFFFFF);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        root.setFitsSystemWindows(true);
        scroll.addView(root);

        root.addView(Ui.text(this, S.t(R.string.s_regler_le_widget), 20, 0xFF202124, true));
        TextView intro = Ui.text(this, S.t(R.string.cp_intro), 13, 0xFF5F6368, false);
        intro.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        root.addView(intro);

        // Affichage
        root.addView(section(S.t(R.string.cp_sec_agendas)));
        // The calendar list is read under the store's lock so it cannot change while the rows are
        // built.
        synchronized (Store.I) {
            for (Model.Cal c : Store.I.calendars) {
                // Calendars owned by someone else get " · " and the owner's name appended; the box
                // starts checked unless the id is already hidden.
                root.addView(check("●  " + c.name + (c.mine ? "" : " · " + c.ownerName),
                        !hidden.contains(String.valueOf(c.id)), String.valueOf(c.id)));
            }
        }
        root.addView(check(S.t(R.string.cp_other), !hidden.contains("o"), "o"));
        root.addView(check(S.t(R.string.s_anniversaires), !hidden.contains("b"), "b"));
        root.addView(check(S.t(R.string.cp_holidays), !hidden.contains("h"), "h"));
        root.addView(check(S.t(R.string.cp_shifts), !hidden.contains("s"), "s"));

        CheckBox cw = new CheckBox(this);
        cw.setText(S.t(R.string.cp_weeks)); cw.setChecked(weeks); cw.setMinHeight(Ui.dp(this, 44));
        cw.setOnCheckedChangeListener((x, v) -> weeks = v); root.addView(cw);

        CheckBox em = new CheckBox(this);
        em.setText(S.t(R.string.cp_emojis)); em.setChecked(emoji); em.setMinHeight(Ui.dp(this, 44));
        em.setOnCheckedChangeListener((x, v) -> emoji = v); root.addView(em);

        // Style
        root.addView(section(S.t(R.string.s_apparence)));
        RadioGroup tg = new RadioGroup(this);
        // The matching button is checked before the group's listener is attached. That means
        // refreshPreview is not called while preview and transpLabel are still null.
        addRadio(tg, S.t(R.string.s_clair), 1, theme == 1, null);
        addRadio(tg, S.t(R.string.s_sombre), 2, theme == 2, null);
        addRadio(tg, S.t(R.string.s_anthracite_pro), 3, theme == 3, null);
        addRadio(tg, S.t(R.string.s_auto_clair_sombre_selon_le), 0, theme == 0, null);
        // Radio ids are the value plus 1000, so subtracting 1000 recovers it: "Dark" has id 1002
        // and gives theme 2, and automatic has id 1000 and gives 0.
        tg.setOnCheckedChangeListener((g, id) -> { theme = id - 1000; refreshPreview(); });
        root.addView(tg);

        // Couleurs : une couleur par réglage, choisie sur la palette du widget.
        root.addView(section(S.t(R.string.cp_sec_colors)));
        LinearLayout colors = new LinearLayout(this);
        colors.setOrientation(LinearLayout.VERTICAL);
        colors.addView(colors(S.t(R.string.cp_c_today), accent, i -> accent = i));
        colors.addView(colors(S.t(R.string.cp_c_sunday), sunday, i -> sunday = i));
        colors.addView(colors(S.t(R.string.cp_c_holiday), holiday, i -> holiday = i));

        CheckBox cc = new CheckBox(this);
        cc.setText(S.t(R.string.cp_account_colors));
        cc.setChecked(account);
        cc.setMinHeight(Ui.dp(this, 44));
        // Avec les couleurs d'agenda, la palette est masquée.
        colors.setVisibility(account ? View.GONE : View.VISIBLE);
        cc.setOnCheckedChangeListener((x, v) -> {
            account = v; colors.setVisibility(v ? View.GONE : View.VISIBLE);
        });
        root.addView(cc);

        // Ouvre le réglage des couleurs sur le site.
        Button web = Ui.button(this, S.t(R.string.cp_web_colors), false);
        web.setOnClickListener(x -> DayActivity.openWeb(this, "/agenda/index.php?colors=1"));
        root.addView(web);

        // The colour rows are added after the web button, so they appear below it even though they
        // were built earlier.
        root.addView(colors);

        CheckBox cf = new CheckBox(this);
        cf.setText(S.t(R.string.cp_fit));
        cf.setChecked(fit);
        cf.setMinHeight(Ui.dp(this, 44));
        cf.setOnCheckedChangeListener((x, v) -> fit = v);
        root.addView(cf);

        transpLabel = Ui.text(this, "", 14, 0xFF202124, true);
        transpLabel.setPadding(0, Ui.dp(this, 14), 0, 0);
        root.addView(transpLabel);
        SeekBar sb = new SeekBar(this);
        // Eight steps of 10 give 0 to 80 percent. The stored value is divided by 10, so 35 would
        // show as step 3. Progress is set before the listener exists, for the same null-preview
        // reason as the theme group.
        sb.setMax(8); sb.setProgress(transp / 10);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) { transp = p * 10; refreshPreview(); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(sb);

        // Police
        root.addView(section(S.t(R.string.cp_sec_font)));
        RadioGroup fg = new RadioGroup(this);
        addRadio(fg, S.t(R.string.cp_f_compact), 0, font == 0, null);
        addRadio(fg, S.t(R.string.cp_f_normal), 1, font == 1, null);
        addRadio(fg, S.t(R.string.cp_f_large), 2, font == 2, null);
        // The font choice has no effect on the preview, so this listener does not refresh it.
        fg.setOnCheckedChangeListener((g, id) -> font = id - 1000);
        root.addView(fg);

        preview = Ui.text(this, "", 15, 0xFF000000, true);
        preview.setGravity(Gravity.CENTER);
        preview.setPadding(Ui.dp(this, 12), Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
        pp.topMargin = Ui.dp(this, 10);
        root.addView(preview, pp);

        TextView save = Ui.text(this, S.t(R.string.s_enregistrer), 16, 0xFFFFFFFF, true);
        save.setGravity(Gravity.CENTER);
        save.setBackground(Ui.round(0xFF1D4ED8, 0, 24, this));
        save.setMinHeight(Ui.dp(this, 52));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = Ui.dp(this, 18);
        save.setOnClickListener(v -> save());
        root.addView(save, sp);

        // The first call fills the transparency label and the sample tile once both views exist.
        refreshPreview();
        setContentView(scroll);
    }

    private TextView section(String s) {
        TextView t = Ui.text(this, s, 15, 0xFF1D4ED8, true);
        t.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 4));
        return t;
    }

    /**
     * Builds one visibility checkbox: unchecking adds the key to hidden and checking removes it.
     * Adding an existing key or removing a missing one leaves the set unchanged.
     */
    private CheckBox check(String label, boolean on, String key) {
        CheckBox c = new CheckBox(this);
        c.setText(label);
        c.setChecked(on);
        c.setMinHeight(Ui.dp(this, 44));
        c.setOnCheckedChangeListener((x, v) -> {
            if (v) hidden.remove(key); else hidden.add(key);
        });
        return c;
    }

    /**
     * Button ids use the same value-plus-1000 scheme as the listeners. A non-null foreground
     * colours the label, and the button is checked only when on is true.
     */
    private void addRadio(RadioGroup g, String txt, int val, boolean on, Integer foreground) {
        RadioButton r = new RadioButton(this);
        r.setId(1000 + val); r.setText(txt); r.setTextSize(14);
        r.setMinHeight(Ui.dp(this, 44));
        if (foreground != null) r.setTextColor(foreground);
        g.addView(r);
        if (on) g.check(1000 + val);
    }

    private interface IntSetter { void set(int value); }

    /** Une rangée de pastilles pour choisir une couleur de la palette du widget.
     *  Le nom de chaque pastille est dit aux lecteurs d'écran. */
    private LinearLayout colors(String label, int current, IntSetter set) {
        // Builds a label followed by a horizontal group with one coloured dot per palette entry.
        // If current falls outside the palette, no dot starts checked.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView t = Ui.text(this, label, 14, 0xFF202124, true);
        t.setPadding(0, Ui.dp(this, 8), 0, 0);
        box.addView(t);
        RadioGroup g = new RadioGroup(this);
        g.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < CalPro.COLORS.length; i++) {
            RadioButton r = new RadioButton(this);
            r.setId(1000 + i);
            r.setText("●");
            r.setTextSize(22);
            r.setTextColor(CalPro.COLORS[i]);
            r.setContentDescription(S.t(CalPro.COLOR_NAMES[i]));
            g.addView(r);
            // The starting dot is checked before the listener is attached, so building the row
            // never calls the setter.
            if (i == current) g.check(1000 + i);
        }
        // The id is turned back into a palette index and handed to the setter, which writes the
        // matching field: picking the third dot passes 2.
        g.setOnCheckedChangeListener((x, id) -> set.set(id - 1000));
        box.addView(g);
        return box;
    }

    private void refreshPreview() {
        WStyle s = new WStyle(this, theme, transp);
        // Couleur de fond sans alpha, selon le thème ; l'opacité vient de la transparence.
        int bg = s.dark ? (theme == 3 ? 0x18181B : 0x202124) : 0xFFFFFF;
        // Converts transparency to an 8-bit alpha. For example, 30 percent gives 70 × 255 / 100 =
        // 178.5, which rounds to 179; 0 percent gives 255, fully opaque.
        int alpha = Math.round((100 - transp) * 255f / 100f);
        transpLabel.setText(S.t(R.string.s_transparence_du_fond) + transp + " %");
        preview.setText(Ui.monthTitle(System.currentTimeMillis()));
        preview.setTextColor(s.text);
        // The alpha goes in the top byte over the 24-bit background, so transp 30 on the light
        // theme gives 0xB3FFFFFF.
        preview.setBackground(Ui.round((alpha << 24) | bg, 0, 18, this));
    }

    private void save() {
        // Every option is written in one call, including the whole hidden set, so options the user
        // did not touch are saved again with their loaded values.
        CalPro.save(this, wid, account, fit, theme, transp, accent, sunday, holiday, font, weeks, emoji, hidden);
        AgendaWidget.updateAll(this);
        // The widget id is returned with RESULT_OK so the launcher keeps the widget; closing the
        // screen any other way leaves the cancelled result set in onCreate.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid));
        finish();
    }
}
