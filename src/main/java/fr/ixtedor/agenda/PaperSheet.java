/*
 * Builds a bottom-sheet dialog for editing stationery colours and on/off options, working on a
 * copy of Paper.current and laid out from the JSON in Paper.ui. Every edit goes through put then
 * changed, which applies the working prefs to Paper, redraws the host, rebuilds the scroll body
 * with render and schedules send 600 ms later, so a burst of edits produces one save. send posts a
 * snapshot on one shared background thread and reports back on the main thread, using the static
 * version counter to ignore replies for edits that have since been superseded. Dismissing the
 * dialog cancels the delayed send and flushes any pending edit at once.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Feuille de réglages de la papeterie (couleurs, options, thèmes), décrite par Paper.ui. */
final class PaperSheet {
    private final Activity a;
    private final Runnable redraw;
    private final JSONObject ui;
    private final JSONObject labels;
    private final Dialog dialog;
    private final ScrollView scroll;
    private final LinearLayout picker;
    private final boolean docked;
    /**
     * One fixed Runnable instance, so MAIN.removeCallbacks can find and cancel the exact send that
     * changed or the dismiss listener posted earlier.
     */
    private final Runnable later = this::send;
    /**
     * Static single thread, so saves from every sheet run one after another in the order they were
     * queued.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Bumped on the main thread by changed and read on the sender thread; a save whose captured
     * revision no longer equals it knows a newer edit exists.
     */
    private static volatile int version;
    /**
     * Working copy edited by put; reset replaces it wholesale with a copy of Paper.defaults.
     */
    private JSONObject prefs;
    /**
     * Key of the field whose palette is shown; empty until the first render picks the first field.
     */
    private String selected = "";
    private TextView status;
    /**
     * An empty message hides the status line in showStatus.
     */
    private String message = "";
    private int messageColor;
    /**
     * True while prefs hold edits not yet queued for saving, after Save is tapped, or after a save
     * failed.
     */
    private boolean pending;

    private PaperSheet(Activity activity, Runnable refresh) {
        a = activity;
        redraw = refresh;
        ui = Paper.ui;
        // Falling back to an empty object lets every labels.optString call below return an empty
        // string instead of failing.
        labels = ui.optJSONObject("labels") == null
                ? new JSONObject() : ui.optJSONObject("labels");
        prefs = copy(Paper.current);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        scroll = new ScrollView(activity);
        picker = new LinearLayout(activity);
        picker.setOrientation(LinearLayout.VERTICAL);
        // Screen height in dp divided by the font scale, clamped so scales below 1 never raise it:
        // 800 dp at scale 1.3 gives about 615, which is docked; at scale 2.0 it gives 400, so the
        // picker moves into the scrolling body instead.
        float height = activity.getResources().getConfiguration().screenHeightDp
                / Math.max(1f, activity.getResources().getConfiguration().fontScale);
        docked = height >= 560;
        GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(Color.WHITE);
        float radius = Ui.dp(activity, 22);
        // Radii go in pairs clockwise from top-left, so only the two top corners are rounded,
        // matching a sheet anchored to the bottom edge.
        sheet.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(sheet);
        root.addView(header());
        // Height 0 with weight 1 lets the scroll area take whatever space header and footer leave.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(footer());
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.getDecorView().setPadding(0, 0, 0, 0);
            // The sheet fills the full width and 92% of the screen height.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.92f));
        }
        // Runs for Save, the close button and a back press alike, so pending edits are never left
        // waiting on the 600 ms timer.
        dialog.setOnDismissListener(d -> {
            MAIN.removeCallbacks(later);
            if (pending) send();
        });
        // Must come after footer(), because render writes to status and fills picker, both created
        // there.
        render();
    }

    static boolean show(Activity activity, Runnable refresh) {
        // Returns false without building anything when the stationery data is not loaded, letting
        // the caller handle that case.
        if (Paper.ui == null || Paper.current == null) return false;
        new PaperSheet(activity, refresh).dialog.show();
        return true;
    }

    /**
     * Copies the top level only: the values themselves are put into the new object as they are,
     * and keys that fail to copy are skipped.
     */
    private static JSONObject copy(JSONObject source) {
        JSONObject out = new JSONObject();
        Iterator<String> it = source.keys();
        while (it.hasNext()) {
            String key = it.next();
            try { out.put(key, source.get(key)); } catch (Exception ignored) {}
        }
        return out;
    }

    private static int parse(String value, int fallback) {
        // Null or empty values give the fallback without calling Ui.color.
        return value == null || value.isEmpty() ? fallback : Ui.color(value, fallback);
    }

    private LinearLayout.LayoutParams wide(int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full-width, wrap-content params with a top margin given in dp.
        p.topMargin = Ui.dp(a, top);
        return p;
    }

    private View dot(int color, int size, boolean chosen) {
        View v = new View(a);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        // The chosen swatch gets a 3 dp ring in a different colour; others get a 1 dp ring.
        d.setStroke(Ui.dp(a, chosen ? 3 : 1),
                chosen ? 0xFF1D4ED8 : 0xFF94A3B8);
        v.setBackground(d);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                Ui.dp(a, size), Ui.dp(a, size)));
        return v;
    }

    private View header() {
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 14), Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 4));
        head.addView(Ui.text(a, labels.optString("title"), 17, 0xFF202124, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView done = Ui.text(a, "✕", 18, 0xFF202124, true);
        done.setGravity(Gravity.CENTER);
        done.setContentDescription(labels.optString("done"));
        // Closing goes through dismiss, so the dismiss listener still saves pending edits.
        done.setOnClickListener(v -> dialog.dismiss());
        // A fixed 48 dp square keeps the single-character close button easy to tap.
        head.addView(done, new LinearLayout.LayoutParams(Ui.dp(a, 48), Ui.dp(a, 48)));
        return head;
    }

    private View footer() {
        LinearLayout foot = new LinearLayout(a);
        foot.setOrientation(LinearLayout.VERTICAL);
        View divider = new View(a);
        divider.setBackgroundColor(0xFFE0E3E7);
        foot.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 1)));
        // When docked, the picker sits in the fixed footer and stays visible while the field list
        // scrolls; otherwise render places it inside the body.
        if (docked) {
            picker.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), 0);
            foot.addView(picker, wide(0));
        }
        status = Ui.text(a, "", 12, 0xFF188038, true);
        status.setGravity(Gravity.CENTER);
        // A polite live region makes screen readers announce save results written by showStatus.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        foot.addView(status, wide(6));
        LinearLayout actions = new LinearLayout(a);
        actions.setBaselineAligned(false);
        actions.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 12));
        Button reset = Ui.button(a,
                "↺  " + labels.optString("reset"), false);
        reset.setTextSize(13);
        reset.setOnClickListener(v -> {
            // Without defaults the button does nothing; otherwise the whole prefs object is
            // replaced, so keys absent from the defaults are dropped.
            if (Paper.defaults == null) return;
            prefs = copy(Paper.defaults);
            changed();
        });
        Button save = Ui.button(a,
                labels.optString("save", labels.optString("done")), true);
        save.setTextSize(14);
        save.setOnClickListener(v -> {
            // Marking pending forces the dismiss listener to send even when nothing was edited.
            pending = true;
            dialog.dismiss();
        });
        LinearLayout.LayoutParams resetLayout = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        resetLayout.setMarginEnd(Ui.dp(a, 8));
        actions.addView(reset, resetLayout);
        actions.addView(save, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        foot.addView(actions);
        return foot;
    }

    private void showStatus() {
        status.setText(message);
        status.setTextColor(messageColor);
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void render() {
        // The scroll position is read before the body is replaced and restored by a post once the
        // new body has been laid out.
        int y = scroll.getScrollY();
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(a, 14), 0, Ui.dp(a, 14), Ui.dp(a, 16));
        Button settings = Ui.button(a,
                "⚙  " + S.t(R.string.s_reglages), false);
        settings.setOnClickListener(v -> {
            dialog.dismiss();
            a.startActivity(new Intent(a, SettingsActivity.class));
        });
        body.addView(settings, wide(2));
        JSONArray fields = ui.optJSONArray("fields");
        JSONArray palette = ui.optJSONArray("palette");
        JSONObject active = null;
        // active starts as the first field and is replaced by any field whose key equals selected:
        // with fields a, b, c and selected "b" it ends on b; with selected empty or unknown it
        // stays on a.
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            if (active == null || f.optString("key").equals(selected)) active = f;
        }
        // Stores the chosen key back, so a missing or empty selection is fixed to the first field.
        if (active != null) selected = active.optString("key");
        for (int i = 0; fields != null && i < fields.length(); i++)
            row(body, fields.optJSONObject(i));
        picker.removeAllViews();
        if (active != null) picker(active, palette);
        // A view can have only one parent, so the picker is detached from the previous body before
        // joining the new one; addView would throw otherwise.
        if (!docked) {
            if (picker.getParent() != null)
                ((ViewGroup) picker.getParent()).removeView(picker);
            body.addView(picker, wide(10));
        }
        JSONArray toggles = ui.optJSONArray("toggles");
        for (int i = 0; toggles != null && i < toggles.length(); i++) {
            JSONObject t = toggles.optJSONObject(i);
            String key = t.optString("key");
            Switch button = new Switch(a);
            button.setText(t.optString("label"));
            button.setTextSize(14);
            button.setTextColor(0xFF202124);
            button.setMinHeight(Ui.dp(a, 48));
            // A toggle whose key is missing from prefs shows as on.
            button.setChecked(prefs.optInt(key, 1) != 0);
            button.setOnCheckedChangeListener((v, checked) -> {
                put(key, checked ? 1 : 0);
                changed();
            });
            body.addView(button, wide(6));
        }
        preview(body);
        body.addView(Ui.text(a, labels.optString("themes"), 14, 0xFF202124, true),
                wide(12));
        JSONArray themes = ui.optJSONArray("themes");
        LinearLayout line = null;
        for (int i = 0; themes != null && i < themes.length(); i++) {
            JSONObject theme = themes.optJSONObject(i);
            JSONObject colors = theme.optJSONObject("colors");
            // Cards are paired two per row: even indices start a new row and get an end margin,
            // odd ones join it.
            if (i % 2 == 0) {
                line = new LinearLayout(a);
                line.setBaselineAligned(false);
                body.addView(line, wide(6));
            }
            // A theme is highlighted only when every one of its colour strings matches prefs
            // exactly (case-sensitive); a theme with no colours counts as matching.
            boolean equal = true;
            Iterator<String> it = colors.keys();
            while (it.hasNext()) {
                String key = it.next();
                equal &= colors.optString(key).equals(prefs.optString(key));
            }
            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(Ui.dp(a, 9), Ui.dp(a, 8), Ui.dp(a, 9), Ui.dp(a, 9));
            card.setBackground(Ui.round(equal ? 0xFFDBEAFE : Color.WHITE,
                    equal ? 0xFF1D4ED8 : 0xFFE0E3E7, 12, a));
            TextView name = Ui.text(a, theme.optString("name"), 12, 0xFF202124, true);
            name.setGravity(Gravity.CENTER);
            name.setSingleLine(true);
            card.addView(name);
            LinearLayout swatches = new LinearLayout(a);
            // Each card previews five fixed keys; any the theme lacks show white.
            for (String key : new String[]{"holiday", "sunday", "saturday", "today", "birthday"}) {
                View swatch = new View(a);
                swatch.setBackgroundColor(parse(colors.optString(key), Color.WHITE));
                swatches.addView(swatch, new LinearLayout.LayoutParams(
                        0, Ui.dp(a, 10), 1));
            }
            card.addView(swatches, wide(6));
            card.setContentDescription(theme.optString("name"));
            // Writes every colour of the theme, then calls changed once, so the whole theme makes
            // a single save.
            card.setOnClickListener(v -> {
                Iterator<String> keys = colors.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    put(key, colors.optString(key));
                }
                changed();
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            layout.setMarginEnd(i % 2 == 0 ? Ui.dp(a, 6) : 0);
            line.addView(card, layout);
        }
        // Keeps the last save message across rebuilds; changed clears it before calling render.
        showStatus();
        scroll.removeAllViews();
        scroll.addView(body);
        scroll.post(() -> scroll.scrollTo(0, y));
    }

    private void preview(LinearLayout parent) {
        long first = Ui.startOfDay(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(first);
        // Aujourd'hui, demain, puis le prochain samedi (au moins deux jours plus tard) et les deux jours suivants
        int toSaturday = (Calendar.SATURDAY - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        if (toSaturday < 2) toSaturday += 7;
        int[] offsets = {0, 1, toSaturday, toSaturday + 1, toSaturday + 2};
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(Ui.dp(a, 1), Ui.dp(a, 1), Ui.dp(a, 1), Ui.dp(a, 1));
        panel.setBackgroundColor(0xFF94A3B8);
        for (int i = 0; i < offsets.length; i++) {
            MonthRow.Data row = new MonthRow.Data();
            row.day = Ui.addDays(first, offsets[i]);
            calendar.setTimeInMillis(row.day);
            row.number = calendar.get(Calendar.DAY_OF_MONTH);
            // dow is fixed per row rather than taken from the date: row 2 Saturday, row 3 Sunday,
            // all others Wednesday; the real date only supplies the number and the initial.
            row.dow = i == 2 ? Calendar.SATURDAY : i == 3 ? Calendar.SUNDAY : Calendar.WEDNESDAY;
            // Five E letters give the narrow weekday form, uppercased in the app locale.
            row.initial = new SimpleDateFormat("EEEEE", Ui.loc())
                    .format(new Date(row.day)).toUpperCase(Ui.loc());
            row.saint = Paper.saintsOn ? Paper.saint(row.day) : "";
            row.today = i == 0;
            if (i == 0) row.events.add(new MonthRow.Chip("08:20 " + S.t(R.string.s_agenda), 0xFF3B82F6));
            if (i == 1) {
                row.birthdays.add(new MonthRow.Chip("🎂 Léo 46",
                        Paper.birthday == 0 ? Color.WHITE : Paper.birthday));
                if (Paper.moonsOn) row.moon = 2;
            }
            // The last row carries the holiday label.
            if (i == 4) row.holiday = labels.optString("holiday");
            panel.addView(new MonthRow(a, row), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 24)));
        }
        panel.setContentDescription(labels.optString("preview"));
        parent.addView(panel, wide(10));
    }

    // Noir ou blanc, selon le meilleur rapport de contraste avec le fond
    private static int ink(int color) {
        // Each channel is converted to linear light and weighted into a luminance between 0 and 1.
        double red = linear(Color.red(color));
        double green = linear(Color.green(color));
        double blue = linear(Color.blue(color));
        double luminance = red * .2126 + green * .7152 + blue * .0722;
        // Contrast ratios against black (luminance 0) and white (1); for mid grey 128 the
        // luminance is about 0.216, giving 5.3 against black and 3.9 against white, so black ink
        // is chosen.
        double black = (luminance + .05) / (0 + .05);
        double white = (1 + .05) / (luminance + .05);
        return black >= white ? Color.BLACK : Color.WHITE;
    }

    private static double linear(int value) {
        double c = value / 255.;
        // Small channel values are scaled linearly; larger ones follow the 2.4 power curve.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + .055) / 1.055, 2.4);
    }

    private static int shown(String key, String value) {
        // An empty value falls back to its own fixed colour for the saint key and to white for
        // every other key.
        return parse(value, key.equals("saint") ? 0xFF64748B : Color.WHITE);
    }

    private void row(LinearLayout body, JSONObject field) {
        String key = field.optString("key"), label = field.optString("label");
        String neutral = field.optString("neutral");
        String value = prefs.optString(key, "");
        boolean focused = key.equals(selected);
        LinearLayout cell = new LinearLayout(a);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setMinimumHeight(Ui.dp(a, 52));
        cell.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8));
        GradientDrawable card = Ui.round(focused ? 0xFFDBEAFE : Color.WHITE, 0, 12, a);
        card.setStroke(Ui.dp(a, focused ? 2 : 1),
                focused ? 0xFF1D4ED8 : 0xFF94A3B8);
        cell.setBackground(card);
        TextView name = Ui.text(a, label, 14, 0xFF000000, true);
        name.setPaddingRelative(0, 0, Ui.dp(a, 8), 0);
        cell.addView(name, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A field with a neutral text and no stored value is in automatic mode: the sample shows
        // the neutral text on white instead of a colour.
        boolean automatic = value.isEmpty() && !neutral.isEmpty();
        int swatch = automatic ? Color.WHITE : shown(key, value);
        TextView sample = Ui.text(a, automatic ? neutral : "Aa 12", 12,
                ink(swatch), true);
        sample.setGravity(Gravity.CENTER);
        sample.setMinHeight(Ui.dp(a, 34));
        sample.setPadding(Ui.dp(a, 4), Ui.dp(a, 2), Ui.dp(a, 4), Ui.dp(a, 2));
        sample.setBackground(Ui.round(swatch, 0xFF64748B, 9, a));
        cell.addView(sample, new LinearLayout.LayoutParams(
                Ui.dp(a, 96), ViewGroup.LayoutParams.WRAP_CONTENT));
        cell.setSelected(focused);
        // Reads as label and neutral text, label and value, or the label alone when the value is
        // empty and the field has no neutral text.
        cell.setContentDescription(label + (automatic ? " : " + neutral
                : value.isEmpty() ? "" : " : " + value));
        // Selecting a row only changes which palette is shown; it does not edit prefs or schedule
        // a save.
        cell.setOnClickListener(v -> {
            selected = key;
            render();
        });
        body.addView(cell, wide(6));
    }

    private void picker(JSONObject field, JSONArray palette) {
        String key = field.optString("key"), label = field.optString("label");
        String neutral = field.optString("neutral");
        String value = prefs.optString(key, "");
        TextView head = Ui.text(a, "🎨  " + label, 13, 0xFF000000, true);
        head.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        picker.addView(head, wide(0));
        LinearLayout line = null;
        for (int i = 0; palette != null && i < palette.length(); i++) {
            String hex = palette.optString(i);
            // Swatches wrap every 8 entries, so 20 palette colours make rows of 8, 8 and 4.
            if (i % 8 == 0) {
                line = new LinearLayout(a);
                picker.addView(line, wide(2));
            }
            LinearLayout swatch = new LinearLayout(a);
            swatch.setGravity(Gravity.CENTER);
            swatch.addView(dot(parse(hex, Color.WHITE), 30,
                    hex.equalsIgnoreCase(value)));
            swatch.setContentDescription(label + " " + hex);
            swatch.setSelected(hex.equalsIgnoreCase(value));
            swatch.setOnClickListener(v -> {
                put(key, hex);
                changed();
            });
            line.addView(swatch, new LinearLayout.LayoutParams(
                    0, Ui.dp(a, 40), 1));
        }
        LinearLayout custom = new LinearLayout(a);
        custom.setBaselineAligned(false);
        String freeLabel = labels.optString("free"), freeButton = "🌈" +
                (freeLabel.isEmpty() ? "" : " " + freeLabel);
        TextView free = Ui.text(a, freeButton, 13, 0xFF000000, true);
        free.setGravity(Gravity.CENTER);
        free.setMinHeight(Ui.dp(a, 44));
        free.setPadding(Ui.dp(a, 8), Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 4));
        GradientDrawable rainbow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFCA5A5, 0xFFFDE68A, 0xFF86EFAC, 0xFF7DD3FC, 0xFFC4B5FD,
                        0xFFF9A8D4});
        rainbow.setCornerRadius(Ui.dp(a, 12));
        free.setBackground(rainbow);
        free.setContentDescription(label + " — " +
                (freeLabel.isEmpty() ? "🌈" : freeLabel));
        // The start colour is captured when the picker is built; this is safe because every change
        // calls render, which rebuilds the picker.
        free.setOnClickListener(v -> freeColor(key, label, shown(key, value)));
        custom.addView(free, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        if (!neutral.isEmpty()) {
            // The ✓ mark and the primary style show that the field is already automatic; tapping
            // stores an empty string, which row treats as automatic.
            Button auto = Ui.button(a,
                    (value.isEmpty() ? "✓ " : "∅ ") + neutral, value.isEmpty());
            auto.setTextSize(13);
            auto.setOnClickListener(v -> {
                put(key, "");
                changed();
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setMarginStart(Ui.dp(a, 8));
            custom.addView(auto, layout);
        }
        picker.addView(custom, wide(4));
    }

    private void freeColor(String key, String label, int start) {
        // This one hsv array is shared by both Picker views and the OK handler: touches write into
        // it in place and updateFree repaints from it.
        float[] hsv = new float[3];
        Color.colorToHSV(start, hsv);
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(a, 18), Ui.dp(a, 8), Ui.dp(a, 18), 0);
        View preview = new View(a);
        Picker field = new Picker(a, hsv, false);
        Picker slider = new Picker(a, hsv, true);
        Runnable updateFree = () -> {
            preview.setBackground(Ui.round(Color.HSVToColor(hsv), 0xFF94A3B8, 10, a));
            field.invalidate();
            slider.invalidate();
        };
        field.moved = updateFree;
        slider.moved = updateFree;
        body.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 180)));
        LinearLayout.LayoutParams spectrum = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 40));
        spectrum.topMargin = Ui.dp(a, 12);
        body.addView(slider, spectrum);
        LinearLayout.LayoutParams previewLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 36));
        previewLayout.topMargin = Ui.dp(a, 12);
        body.addView(preview, previewLayout);
        updateFree.run();
        new AlertDialog.Builder(a).setTitle(label).setView(body)
                .setPositiveButton("OK", (d, w) -> {
                    // Drops alpha and writes six lowercase hex digits: hue 0, full saturation and
                    // value give 0xFFFF0000, masked to ff0000, stored as "#ff0000". Cancel leaves
                    // prefs untouched.
                    put(key, String.format(Locale.US, "#%06x", Color.HSVToColor(hsv) & 0xFFFFFF));
                    changed();
                })
                .setNegativeButton(S.t(R.string.s_annuler), null).show();
    }

    /**
     * Draws and edits the shared hsv array as either a hue bar (hue across the width) or a square
     * (saturation across, value down).
     */
    private static final class Picker extends View {
        private final boolean hueBar;
        private final float[] hsv;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Runnable moved;

        Picker(Context c, float[] hsv, boolean hueBar) {
            super(c);
            this.hsv = hsv;
            this.hueBar = hueBar;
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            if (hueBar) {
                int[] hues = new int[7];
                for (int i = 0; i < 7; i++)
                    hues[i] = Color.HSVToColor(new float[]{i * 60 % 360, 1, 1});
                p.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, p);
            } else {
                // White to the full current hue sets saturation left to right; the vertical
                // overlay from transparent to black then sets value top to bottom.
                p.setShader(new LinearGradient(0, 0, w, 0, Color.WHITE,
                        Color.HSVToColor(new float[]{hsv[0], 1, 1}), Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, p);
                p.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT,
                        Color.BLACK, Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, p);
            }
            p.setShader(null);
            // The marker follows the array: in the square, saturation 0.5 and value 0.25 put it at
            // half the width and three quarters of the height.
            float x = (hueBar ? hsv[0] / 360 : hsv[1]) * w;
            float y = hueBar ? h / 2 : (1 - hsv[2]) * h;
            float radius = h / (hueBar ? 3 : 18f);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(radius / 2);
            p.setColor(Color.BLACK);
            c.drawCircle(x, y, radius + radius / 3, p);
            p.setColor(Color.WHITE);
            c.drawCircle(x, y, radius, p);
            p.setStyle(Paint.Style.FILL);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Stops the ScrollView and dialog from taking over a drag that started on the picker.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Touch positions are clamped to 0–1, and Math.max(1, …) avoids dividing by a zero
            // size before layout.
            float x = Math.max(0, Math.min(1, e.getX() / Math.max(1, getWidth())));
            float y = Math.max(0, Math.min(1, e.getY() / Math.max(1, getHeight())));
            // Hue is capped below 360 so dragging to the far right end does not reach 360 degrees.
            if (hueBar) hsv[0] = Math.min(359.9f, x * 360);
            else {
                hsv[1] = x;
                hsv[2] = 1 - y;
            }
            if (moved != null) moved.run();
            // Returning true keeps the whole gesture, so move events keep arriving after the first
            // touch.
            return true;
        }
    }

    private void put(String key, Object value) {
        // A failed put is ignored and leaves the previous value in place.
        try { prefs.put(key, value); } catch (Exception ignored) {}
    }

    private void changed() {
        // The version is bumped first so that any save already on its way sees itself as stale
        // when it reports back.
        version++;
        pending = true;
        message = "";
        Paper.colors(prefs);
        redraw.run();
        // Restarting the timer debounces: two taps 300 ms apart give a single send 600 ms after
        // the second.
        MAIN.removeCallbacks(later);
        MAIN.postDelayed(later, 600);
        render();
    }

    private void send() {
        // A second call, such as the dismiss flush after the timer already ran, finds pending
        // false and does nothing.
        if (!pending) return;
        pending = false;
        int revision = version;
        // The snapshot keeps later edits from changing the body of a save that is already queued;
        // the application context is used for the background work.
        JSONObject copy = copy(prefs);
        Context ctx = a.getApplicationContext();
        SENDER.execute(() -> {
            String error = null;
            try {
                new Api(new Prefs(ctx)).post("paper_save",
                        new JSONObject().put("paper", copy));
                // The store is refreshed only if no newer edit arrived during the request; widgets
                // are updated in either case.
                if (revision == version) Store.I.refresh(ctx);
                AgendaWidget.updateAll(ctx);
            } catch (Api.ApiException e) {
                // API errors show their own message; any other exception shows the generic failed
                // label.
                error = e.getMessage();
            } catch (Exception e) {
                error = labels.optString("failed");
            }
            String result = error;
            MAIN.post(() -> {
                // A stale reply reapplies the current prefs and leaves the status line alone.
                if (revision != version) {
                    Paper.colors(prefs);
                    return;
                }
                // A failure marks pending again, so the next edit or the dismiss retries the save.
                if (result != null) pending = true;
                message = result == null
                        ? "✓ " + labels.optString("saved")
                        : "⚠ " + result;
                messageColor = result == null ? 0xFF188038 : 0xFFC5221F;
                if (dialog.isShowing()) showStatus();
                else if (result != null && !a.isFinishing()) Ui.toast(a, message);
                if (!a.isFinishing()) redraw.run();
            });
        });
    }
}
