/*
 * Builds the agenda's main screen in code: a header with refresh and settings buttons, a three-way
 * switch between a planning list and a calendar in month or day mode, hidden-by-default notice
 * bars and a floating add button. onCreate loads the cached store before building views, then
 * onResume rebuilds and starts a rate-limited background refresh. That refresh posts its result
 * back to the main thread through the handler. The `view` field is shared state read by chrome,
 * newEvent, rebuild and back handling, and only selectView assigns it. An intent can ask to open a
 * given day or its add form, both on creation and when a new intent arrives.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Main screen: a segmented Planning/Mois/Jour control + views + an "Actualiser" refresh button. */
public class MainActivity extends Activity implements ShiftViews.Host {

    /** Intent extras: open this day (and, when set, its "add event" form). */
    static final String EXTRA_OPEN_DAY = "open_day_ms";
    static final String EXTRA_ADD_EVENT = "add_event";

    /**
     * Bound to the main looper so that results of the refresh and update-check threads touch views
     * only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView subtitle;
    private TextView updateBar, offlineBar, connectBar;
    private PlanningView planning;
    private CalendarView calendar;
    /**
     * Segment labels indexed by mode (0 planning, 1 month, 2 day); selectView and chrome both
     * iterate over all three.
     */
    private final TextView[] seg = new TextView[3];
    private LinearLayout segments, header;
    private TextView addButton;

    private int view;            // 0 = planning, 1 = mois, 2 = jour
    private Prefs prefs;
    /**
     * Start time of the last refresh that was not skipped; the 30-second rate limit in refresh
     * compares against it, and resetting it to 0 lets the next unforced call through.
     */
    private long lastRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        // The cache is loaded before the UI is built and a view is selected, so the first rebuild
        // already shows stored data.
        Store.I.loadCache(this);
        setContentView(Trial.wrap(this, buildUi()));
        // Must follow setContentView: selectView uses seg, planning and calendar, which buildUi
        // creates.
        selectView(prefs.startView());
        // Runs after selectView so a day carried by the intent overrides the preferred start view.
        handleDayIntent(getIntent());
        Reminders.schedule(this);
        Sync.apply(this);
        Notifs.askOnceIfNeeded(this);
        // Not linked yet: open Réglages.
        if (!prefs.hasToken())
            startActivity(new Intent(this, SettingsActivity.class).putExtra("open", 0));
    }

    /** An intent may carry a day to open straight away. */
    private void handleDayIntent(Intent intent) {
        // A null intent or a missing extra both give 0, which means there is nothing to open.
        long day = intent == null ? 0 : intent.getLongExtra(EXTRA_OPEN_DAY, 0L);
        if (day == 0) return;
        boolean add = intent.getBooleanExtra(EXTRA_ADD_EVENT, false);
        // The extras are removed so the same Intent object, for example one kept by setIntent,
        // does not open the day again on a later call.
        intent.removeExtra(EXTRA_OPEN_DAY);
        intent.removeExtra(EXTRA_ADD_EVENT);
        if (add) {
            startActivity(new Intent(this, EventEditActivity.class).putExtra("date", Ui.isoDay(day)));
        } else {
            // The day is selected before switching to day mode so that mode shows the requested
            // day rather than the previous selection.
            calendar.select(day);
            selectView(Prefs.VIEW_DAY);
        }
    }

    /**
     * setIntent keeps getIntent in step with the latest intent before it is handled.
     */
    @Override
    protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleDayIntent(intent); }

    // ------------------------------------------------------------------
    //  UI
    // ------------------------------------------------------------------

    private View buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFF8FAFC);
        root.setFitsSystemWindows(true);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, here and in the other layout params below.
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // Top bar (shrunk in the Mois view).
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(0xFFFFFFFF);
        top.setPaddingRelative(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 6));
        // Kept so chrome can shrink the header's padding later.
        this.header = top;

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(Ui.text(this, S.t(R.string.s_agenda), 22, 0xFF202124, true));
        subtitle = Ui.text(this, "", 13, 0xFF5F6368, false);
        titles.addView(subtitle);
        // Zero width with weight 1 gives the titles all the leftover width, pushing the refresh
        // and gear buttons to the end.
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));

        TextView refresh = Ui.text(this, "⟳", 22, 0xFF1D4ED8, true);
        refresh.setGravity(Gravity.CENTER);
        refresh.setContentDescription(S.t(R.string.s_actualiser));
        // A forced refresh skips the 30-second limit and shows a toast.
        refresh.setOnClickListener(v -> refresh(true));
        top.addView(refresh, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));

        // The gear opens the colour sheet, or Réglages.
        ImageButton gear = new ImageButton(this);
        gear.setImageResource(R.drawable.ic_settings);
        gear.setBackground(Ui.round(0x00FFFFFF, 0, 24, this));
        gear.setContentDescription(S.t(R.string.s_reglages));
        gear.setOnClickListener(v -> openColors());
        top.addView(gear, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        col.addView(top);

        // Segmented control (tap to switch view; the bar itself shrinks in the Mois view).
        LinearLayout seg = new LinearLayout(this);
        seg.setBackground(Ui.round(0xFFF1F4F8, 0, 22, this));
        seg.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        String[] labels = {S.t(R.string.s_planning), S.t(R.string.s_mois), S.t(R.string.s_jour)};
        for (int i = 0; i < 3; i++) {
            // Copied into a final local so each click lambda captures its own mode.
            final int mode = i;
            TextView b = Ui.text(this, labels[i], 14, 0xFF5F6368, true);
            b.setGravity(Gravity.CENTER);
            b.setOnClickListener(v -> selectView(mode));
            seg.addView(b, new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1));
            this.seg[i] = b;
        }
        LinearLayout.LayoutParams segLp = new LinearLayout.LayoutParams(-1, -2);
        segLp.setMargins(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 8));
        col.addView(seg, segLp);
        this.segments = seg;

        // "New version available" notice (hidden unless a newer version exists).
        updateBar = bar(v -> openUpdate());
        col.addView(updateBar, barParams());

        // Shown until the user links the app.
        connectBar = bar(v -> startActivity(new Intent(this, SettingsActivity.class).putExtra("open", 0)));
        connectBar.setText(S.t(R.string.s_connectez_l_application_a_votre));
        col.addView(connectBar, barParams());

        offlineBar = bar(v -> refresh(true));
        col.addView(offlineBar, barParams());

        // Views fill the remaining space.
        planning = new PlanningView(this);
        // Choosing columns from the planning view stores that preference, then switches to month
        // view, where chrome compacts the layout.
        planning.setColumnsListener(() -> { prefs.setMonthColumns(true); selectView(Prefs.VIEW_MONTH); });
        // Zero height with weight 1 lets whichever of planning or calendar is visible fill the
        // remaining height; selectView hides the other.
        col.addView(planning, new LinearLayout.LayoutParams(-1, 0, 1));
        calendar = new CalendarView(this);
        calendar.setDayListener(d -> selectView(Prefs.VIEW_DAY));
        // The calendar can start a new event and ask for the chrome to be recomputed.
        calendar.setMonthActions(this::newEvent, this::chrome);
        col.addView(calendar, new LinearLayout.LayoutParams(-1, 0, 1));

        // FAB at the bottom-right of the screen.
        TextView fab = Ui.text(this, "+", 30, 0xFFFFFFFF, true);
        fab.setGravity(Gravity.CENTER);
        fab.setBackground(Ui.round(0xFF1D4ED8, 0, 30, this));
        fab.setElevation(Ui.dp(this, 6));
        fab.setContentDescription(S.t(R.string.s_nouveau_rendez_vous));
        fab.setOnClickListener(v -> newEvent());
        FrameLayout.LayoutParams fabLp = new FrameLayout.LayoutParams(Ui.dp(this, 60), Ui.dp(this, 60), Gravity.END | Gravity.BOTTOM);
        fabLp.setMargins(0, 0, Ui.dp(this, 20), Ui.dp(this, 24));
        root.addView(fab, fabLp);
        addButton = fab;

        return root;
    }

    /**
     * Shared style for the notice bars; each starts hidden and has its own click action.
     */
    private TextView bar(View.OnClickListener click) {
        TextView t = Ui.text(this, "", 13, 0xFF1D4ED8, true);
        t.setBackground(Ui.round(0xFFDBEAFE, 0, 12, this));
        t.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        t.setMinHeight(Ui.dp(this, 44));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setVisibility(View.GONE);
        t.setOnClickListener(click);
        return t;
    }

    private LinearLayout.LayoutParams barParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 8));
        return lp;
    }

    /** Opens the colour sheet, falling back to plain Réglages when not linked or the sheet can't open. */
    private void openColors() {
        // Short-circuit: without a token the sheet is never tried; with one, Réglages opens only
        // when PaperSheet.show returns false. rebuild is handed over as the sheet's callback.
        if (!prefs.hasToken() || !PaperSheet.show(this, this::rebuild))
            startActivity(new Intent(this, SettingsActivity.class));
    }

    /** Compact chrome for the Mois view in column mode: the subtitle and the FAB go, and the top bar
     *  and segmented control shrink. Other views get the full chrome back. */
    private void chrome() {
        // Compact only when both conditions hold; month view without columns keeps the full
        // chrome.
        boolean monthView = view == Prefs.VIEW_MONTH && prefs.monthColumns();
        subtitle.setVisibility(monthView ? View.GONE : View.VISIBLE);
        addButton.setVisibility(monthView ? View.GONE : View.VISIBLE);
        header.setPaddingRelative(Ui.dp(this, 18), Ui.dp(this, monthView ? 0 : 8), Ui.dp(this, 6), Ui.dp(this, monthView ? 0 : 6));
        for (TextView b : seg) {
            // The existing layout params are changed in place, so requestLayout is needed for the
            // new height to apply.
            b.getLayoutParams().height = Ui.dp(this, monthView ? 32 : 40);
            b.requestLayout();
        }
        // The cast holds because segments was added to the vertical LinearLayout with
        // LinearLayout.LayoutParams.
        LinearLayout.LayoutParams sp = (LinearLayout.LayoutParams) segments.getLayoutParams();
        sp.setMargins(Ui.dp(this, 12), monthView ? 0 : Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, monthView ? 2 : 8));
        segments.setLayoutParams(sp);
    }

    private void newEvent() {
        Intent intent = new Intent(this, EventEditActivity.class);
        // Day/month view carries the selected day into the form.
        if (view != Prefs.VIEW_PLANNING) intent.putExtra("date", Ui.isoDay(calendar.selectedDay()));
        // onActivityResult does not check this request code: any RESULT_OK from any started
        // activity triggers a refresh.
        startActivityForResult(intent, Rows.REQ_EDIT);
    }

    /**
     * Updates the segment styling, the chrome and which content view is visible; it is the only
     * place `view` changes.
     */
    private void selectView(int mode) {
        view = mode;
        for (int i = 0; i < 3; i++) {
            boolean on = i == mode;
            seg[i].setBackground(on ? Ui.round(0xFFFFFFFF, 0, 18, this) : null);
            seg[i].setTextColor(on ? 0xFF1D4ED8 : 0xFF5F6368);
            // The "selected" suffix lets screen readers announce the active segment.
            seg[i].setContentDescription(seg[i].getText() + (on ? S.t(R.string.s_selectionne) : ""));
        }
        // Called after `view` is assigned because chrome reads it.
        chrome();
        planning.setVisibility(mode == Prefs.VIEW_PLANNING ? View.VISIBLE : View.GONE);
        calendar.setVisibility(mode == Prefs.VIEW_PLANNING ? View.GONE : View.VISIBLE);
        // Month and day share the calendar view; mode 2 turns on its day mode.
        if (mode == Prefs.VIEW_PLANNING) planning.rebuild();
        else calendar.setDayMode(mode == Prefs.VIEW_DAY);
    }

    /** Shifts changed — rebuild so the views pick up the change now. */
    @Override public void shiftsChanged() { rebuild(); }

    /**
     * Refreshes the subtitle with today's date, then redraws only the visible content view.
     */
    private void rebuild() {
        subtitle.setText(Ui.capitalize(Ui.longDay(System.currentTimeMillis())));
        if (view == Prefs.VIEW_PLANNING) planning.rebuild();
        else           calendar.rebuild();
    }

    /** Fetch the fresh data (rate-limited unless forced), off the UI thread. */
    private void refresh(boolean force) {
        // Without a token nothing is fetched; the local data is simply redrawn.
        if (!prefs.hasToken()) { rebuild(); return; }
        long now = System.currentTimeMillis();
        // For example, an unforced call 20 000 ms after the last one returns at once. lastRefresh
        // is set before the thread starts, so calls within the window are skipped even if that
        // fetch later fails.
        if (!force && now - lastRefresh < 30_000) return;
        lastRefresh = now;
        // The worker thread receives the application context, not the activity.
        Context app = getApplicationContext();
        if (force) Ui.toast(this, S.t(R.string.s_synchronisation));
        new Thread(() -> {
            // Runs on the worker thread; the returned string is an error message or null, as
            // showOffline treats it.
            String error = Store.I.refresh(app);
            // Posted back to the main thread, since rebuilding and showOffline both touch views.
            handler.post(() -> { rebuild(); showOffline(error); });
        }).start();
    }

    /**
     * Priority: an explicit error message first, then the store's offline flag with the time of
     * the saved copy, otherwise the bar is hidden.
     */
    private void showOffline(String error) {
        if (error != null) {
            offlineBar.setText("⚠  " + error);
            offlineBar.setVisibility(View.VISIBLE);
        } else if (Store.I.offline) {
            // The store's own save time wins; prefs.lastSync is the fallback, and when both are 0
            // the text has no date.
            long at = Store.I.savedAt != 0 ? Store.I.savedAt : prefs.lastSync();
            offlineBar.setText(S.t(R.string.s_hors_connexion) + (at > 0 ? S.t(R.string.s_copie_du) + Ui.dateTime(at) : "") + S.t(R.string.s_lecture_seule_toucher_pour_reessayer));
            offlineBar.setVisibility(View.VISIBLE);
        } else {
            offlineBar.setVisibility(View.GONE);
        }
    }

    /**
     * Widgets are refreshed whenever the screen leaves the foreground, so edits made here reach
     * them.
     */
    @Override
    protected void onPause() { super.onPause(); AgendaWidget.updateAll(this); }

    @Override
    public void onBackPressed() {
        // Back steps from day to month, then to the start view, then exits. With a start view of
        // 0, day goes to month, then planning, then exit.
        if (view == Prefs.VIEW_DAY) selectView(Prefs.VIEW_MONTH);
        else if (view != prefs.startView()) selectView(prefs.startView());
        else super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // lastRefresh is reset so refresh(false) bypasses the rate limit without showing the sync
        // toast.
        if (resultCode == RESULT_OK) { lastRefresh = 0; refresh(false); }
        // Redraws even when the result was not OK, so local changes made in the other screen still
        // show.
        rebuild();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Installer.onResume(this);
        AutoUpdate.onResume(this);
        Trial.refreshBanner();
        // The connect bar is visible exactly while no token is stored, which is rechecked on every
        // resume.
        connectBar.setVisibility(prefs.hasToken() ? View.GONE : View.VISIBLE);
        rebuild();
        updateUpdateBar();
        // Unforced, so returning to the screen within 30 seconds of the last refresh does not
        // fetch again.
        refresh(false);
        Context app = getApplicationContext();
        // The update check runs off the UI thread; the bar is refreshed only when checkIfDue
        // returns true.
        new Thread(() -> { if (Updates.checkIfDue(app)) handler.post(this::updateUpdateBar); }).start();
    }

    // ---- Manual APK update notice ------------------

    private void updateUpdateBar() {
        // A null result means no newer version, which hides the bar.
        String v = Updates.newerVersion(this);
        updateBar.setVisibility(v == null ? View.GONE : View.VISIBLE);
        if (v != null) updateBar.setText(S.t(R.string.s_nouvelle_version_disponible) + v + S.t(R.string.s_mettre_a_jour));
    }

    private void openUpdate() {
        Installer.start(this, Updates.newerVersion(this), Updates.downloadUrl(this), null);
    }
}
