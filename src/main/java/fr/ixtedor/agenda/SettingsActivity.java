/*
 * Builds the settings screen entirely in code as four collapsible cards: connection, displayed
 * calendars, reminders, and sync/sharing/version. onCreate creates each card through section,
 * which records its body and chevron at the same index in two parallel lists; toggle uses those
 * indices to keep at most one card open and to refresh that card's contents lazily. Network work
 * (pairing, ping, refresh, update check) runs on plain threads and posts its results back through
 * the main-thread handler. Preferences live in Prefs and events in the shared Store.I, which is
 * read under its own lock. Leaving the screen pushes the changes to reminders, sync and the
 * widget.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Réglages : compte, agendas, rappels, synchro, partage, version,
 * regroupés en sections repliables (une seule ouverte à la fois).
 */
public class SettingsActivity extends Activity {

    /**
     * Handler bound to the main looper; every background thread below posts its view updates
     * through it, and because posts run in order a success block always runs before the result
     * message posted after it.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private Prefs prefs;

    private EditText tokenField;
    private TextView tokenState;
    private TextView testResult;
    private View notifBtn, exactBtn, logoutBtn;
    private TextView notifState, exactState;

    private TextView versionState;
    private TextView syncState;
    private LinearLayout calendarsBox;
    private TextView startViewBtn;
    private TextView defaultReminderBtn;
    private LinearLayout shareBox;

    /**
     * Parallel lists filled by section in call order: index i holds the body and the chevron of
     * card i, and toggle depends on both lists having the same length.
     */
    private final List<View> bodies = new ArrayList<View>();
    private final List<TextView> chevrons = new ArrayList<TextView>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        // Loads the cached Store.I data before any section is built, since buildCalendars and
        // updateSync read Store.I while the cards are being created.
        Store.I.loadCache(this);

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
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        bar.addView(Ui.text(this, S.t(R.string.s_reglages), 22f, 0xFF202124, true));
        root.addView(bar);
        root.addView(space(8));

        // The order of these four calls fixes the indices 0 to 3 that toggle and the "open" extra
        // rely on; reordering them breaks the lazy refresh that toggle does for indices 1, 2 and
        // 3.
        section(root, S.t(R.string.s_connexion_ixtedor), S.t(R.string.s_ixtedor_fr_et_code_d), connection());
        section(root, S.t(R.string.s_agendas_affiches), S.t(R.string.s_agendas_anniversaires_vue_au_demarra), calendars());
        section(root, S.t(R.string.s_rappels_notifications), S.t(R.string.s_rappels_natifs_avant_chaque_rendez), reminders());
        section(root, S.t(R.string.s_synchronisation_version), S.t(R.string.s_etat_partage_par_defaut_mises), syncAndVersion());

        setContentView(outer);
        // Sans compte connecté, la section « connexion » s'ouvre par défaut.
        int open = getIntent().getIntExtra("open", prefs.hasToken() ? -1 : 0);
        // The extra must be negative, to open nothing, or below bodies.size(), because toggle
        // indexes the lists directly.
        if (open >= 0) toggle(open);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshNotif();
        updateSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Changes made on this screen only reach alarms, background sync and the home-screen
        // widget here, so leaving the screen by any route applies them once.
        Reminders.schedule(this);
        Sync.apply(this);
        AgendaWidget.updateAll(this);
    }

    // --- sections ---------------------------------------------------------------

    private void section(LinearLayout root, String title, String desc, View body) {
        // Captured before the lists grow, so it equals the position this card will get; the first
        // call gets 0 and shows "1. " before its title.
        final int index = bodies.size();

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 16, this));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        head.setMinimumHeight(Ui.dp(this, 64));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(Ui.text(this, (index + 1) + ". " + title, 16f, 0xFF202124, true));
        texts.addView(Ui.text(this, desc, 13f, 0xFF5F6368, false));
        head.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView chev = Ui.text(this, "▾", 18f, 0xFF5F6368, true);
        head.addView(chev);
        // The click handler keeps the captured index, not a reference to the body, so toggle can
        // close every other card in one pass.
        head.setOnClickListener(v -> toggle(index));
        card.addView(head);

        body.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 16));
        // Every card starts collapsed; onCreate or a tap opens one later.
        body.setVisibility(View.GONE);
        card.addView(body);

        bodies.add(body);
        chevrons.add(chev);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 10);
        root.addView(card, lp);
    }

    private void toggle(int index) {
        // The decision comes from the tapped card only: if it is already visible, opening is false
        // and the loop hides every card. With card 2 open, tapping card 2 closes all four; tapping
        // card 0 opens 0 and closes 2.
        boolean opening = bodies.get(index).getVisibility() != View.VISIBLE;
        for (int i = 0; i < bodies.size(); i++) {
            boolean target = opening && i == index;
            bodies.get(i).setVisibility(target ? View.VISIBLE : View.GONE);
            chevrons.get(i).setText(target ? "▴" : "▾");
        }
        // Content that can go stale is rebuilt only when its card opens: calendars for index 1,
        // notification permissions for 2, sync status for 3.
        if (opening && index == 1) buildCalendars();
        if (opening && index == 2) refreshNotif();
        if (opening && index == 3) updateSync();
    }

    // --- petits helpers ---------------------------------------------------------

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private View space(int dpHeight) {
        View v = new View(this);
        // Width of 1 pixel with a height in dp, used only as vertical spacing inside vertical
        // layouts.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, Ui.dp(this, dpHeight)));
        return v;
    }

    private TextView label(String s) {
        TextView t = Ui.text(this, s, 13f, 0xFF5F6368, true);
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        return t;
    }

    /**
     * Adds the switch and, when sub is non-null, a grey subtitle under it, then returns the switch
     * so the caller can attach its listener after the initial checked state is set, which keeps
     * that setChecked from writing back to prefs.
     */
    private Switch toggleRow(LinearLayout into, String title, String sub, boolean checked) {
        Switch s = new Switch(this);
        s.setText(title);
        s.setTextSize(15);
        s.setTextColor(0xFF202124);
        s.setChecked(checked);
        s.setMinHeight(Ui.dp(this, 48));
        into.addView(s, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (sub != null) {
            TextView t = Ui.text(this, sub, 12f, 0xFF5F6368, false);
            // Leaves 56 dp free on the end side so the subtitle stays out of the column under the
            // switch.
            t.setPaddingRelative(0, 0, Ui.dp(this, 56), Ui.dp(this, 6));
            into.addView(t);
        }
        return s;
    }

    private View buttonWith(String label, boolean primary, View.OnClickListener l) {
        Button b = Ui.button(this, label, primary);
        b.setOnClickListener(l);
        return b;
    }

    private void addButton(LinearLayout into, View b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 12);
        into.addView(b, lp);
    }

    private TextView choice(String text) {
        TextView t = Ui.text(this, text, 15f, 0xFF202124, false);
        t.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
        t.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        return t;
    }

    // --- connexion --------------------------------------------------------------

    private View connection() {
        LinearLayout c = column();
        c.addView(label(S.t(R.string.s_serveur)));
        TextView server = Ui.text(this, "🔒  https://calendar-service.example", 16f, 0xFF202124, true);
        server.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
        server.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        c.addView(server);

        c.addView(label(S.t(R.string.s_code_d_appairage_ou_jeton)));
        tokenField = Ui.field(this, S.t(R.string.s_abcd_2345_ou_pba), null);
        // Visible-password variation plus no-suggestions keeps the keyboard from learning or
        // autocorrecting the code, and the caps flag asks for upper-case letters as the pairing
        // code is typed.
        tokenField.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        c.addView(tokenField);
        tokenState = Ui.text(this, "", 12f, 0xFF5F6368, false);
        tokenState.setPadding(0, Ui.dp(this, 4), 0, 0);
        c.addView(tokenState);

        addButton(c, buttonWith(S.t(R.string.s_tester_la_connexion), true, v -> testConnection()));
        testResult = Ui.text(this, "", 14f, 0xFF5F6368, false);
        testResult.setPadding(0, Ui.dp(this, 10), 0, 0);
        c.addView(testResult);

        TextView hint = Ui.text(this, S.t(R.string.s_creez_un_code_sur_ixtedor), 12f, 0xFF5F6368, false);
        hint.setPadding(0, Ui.dp(this, 10), 0, 0);
        c.addView(hint);

        // logoutBtn is assigned before updateTokenState runs, so its visibility is set correctly
        // the first time the card is built.
        logoutBtn = buttonWith(S.t(R.string.s_deconnecter_ce_telephone), false, v -> logout());
        addButton(c, logoutBtn);
        updateTokenState();
        return c;
    }

    private void updateTokenState() {
        String token = prefs.token();
        // Only a stored value with the "pba_" prefix counts as connected; any other value shows
        // the "no account" text and hides the logout button.
        boolean connected = token != null && token.startsWith("pba_");
        // Shows only the last six characters of the token, followed by the account name when one
        // is stored.
        tokenState.setText(connected
                ? S.t(R.string.s_connecte) + token.substring(token.length() - 6) + ")"
                        + (prefs.accountName().isEmpty() ? "" : S.t(R.string.s_compte) + prefs.accountName())
                : S.t(R.string.s_aucun_compte_connecte));
        if (logoutBtn != null) logoutBtn.setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    private void testConnection() {
        // Read on the main thread before the worker starts, so the later comparison sees the token
        // that was active when the test began.
        final String current = prefs.token();
        final String code = tokenField.getText().toString().trim();
        testResult.setTextColor(0xFF5F6368);
        testResult.setText(S.t(R.string.s_connexion_a) + "calendar-service.example…");
        new Thread(() -> {
            String url = prefs.apiUrl();
            // An empty field tests the stored token again; a non-empty field replaces it for this
            // attempt.
            String token = code.isEmpty() ? current : code;
            String message;
            boolean ok = false;
            try {
                // Un code d'appairage (sans préfixe « pba_ ») est d'abord échangé contre un jeton.
                if (!code.isEmpty() && !code.startsWith("pba_")) {
                    // The pairing call sends the device maker and model as a label and reads the
                    // new token from the "token" field of the reply; its failures reach the same
                    // catch blocks as the ping.
                    token = new Api(url, null).pair(code, Build.MANUFACTURER + " " + Build.MODEL)
                            .getString("token");
                }
                if (token == null || token.isEmpty()) {
                    // Reached when the field is empty and no token is stored; code 0 sends it to
                    // the ApiException branch, so the user sees the prompt with the ✗ mark.
                    throw new Api.ApiException(0, S.t(R.string.s_saisissez_le_code_d_appairage), null);
                }
                // The ping both checks the token and returns the account data applied below: the
                // user name, the share options and the "app" update info.
                JSONObject info = new Api(url, token).ping();
                message = S.t(R.string.s_connecte_au_compte_de) + info.optString("user");
                ok = true;
                final String finalToken = token;
                h.post(() -> {
                    // Switching to a different token clears the local store first, so events of
                    // the previous account are not shown under the new one; a first connection has
                    // current null and clears nothing.
                    if (current != null && !current.equals(finalToken)) Store.I.clear(this);
                    prefs.setToken(finalToken);
                    prefs.setAccountName(info.optString("user"));
                    Set<String> options = new HashSet<>();
                    JSONArray arr = info.optJSONArray("share_options");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) options.add(arr.optString(i));
                    }
                    // The share options are replaced, not merged; if the saved default share is no
                    // longer offered it falls back to "private", so the radio group built next
                    // always has a valid selection.
                    prefs.setShareOptions(options);
                    if (!prefs.shareOptions().contains(prefs.share())) prefs.setShare(Prefs.SHARE_PRIVATE);
                    Updates.store(this, info.optJSONObject("app"));
                    tokenField.setText("");
                    updateTokenState();
                    buildShare();
                    // The sync starts only after the new token is saved, since syncNow refuses to
                    // run without one.
                    syncNow();
                });
            } catch (Api.ApiException e) {
                // API errors show their own message; host, TLS and other failures each map to
                // their own text, and ok stays false in every catch branch.
                message = "✗ " + e.getMessage();
            } catch (UnknownHostException e) {
                message = S.t(R.string.s_serveur_injoignable_verifiez_la_conn);
            } catch (SSLException e) {
                message = S.t(R.string.s_connexion_securisee_impossible_certi);
            } catch (Exception e) {
                message = S.t(R.string.s_connexion_impossible) + e.getMessage();
            }
            boolean finalOk = ok;
            String finalMessage = message;
            h.post(() -> {
                // Green when the ping succeeded, red otherwise; the text posted before the thread
                // started is replaced here in every case.
                testResult.setTextColor(finalOk ? 0xFF188038 : 0xFFC5221F);
                testResult.setText(finalMessage);
            });
        }).start();
    }

    private void logout() {
        new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_deconnecter_ce_telephone_2))
                .setMessage(S.t(R.string.s_l_agenda_ne_sera_plus))
                .setPositiveButton(S.t(R.string.s_deconnecter), (d, w) -> {
                    // After the confirmation the token and the cached events are dropped first, so
                    // the reminder, sync and widget updates that follow see an empty, disconnected
                    // state.
                    prefs.forgetToken();
                    Store.I.clear(this);
                    Reminders.schedule(this);
                    Sync.apply(this);
                    AgendaWidget.updateAll(this);
                    updateTokenState();
                    testResult.setText("");
                })
                .setNegativeButton(S.t(R.string.s_annuler), null)
                .show();
    }

    // --- agendas affichés -------------------------------------------------------

    private View calendars() {
        LinearLayout c = column();
        c.addView(label(S.t(R.string.s_agendas_affiches_application_widget_)));
        calendarsBox = column();
        c.addView(calendarsBox);
        // Filled once while the card is built and again every time toggle opens this card or a
        // sync finishes.
        buildCalendars();

        c.addView(label(S.t(R.string.s_vue_a_l_ouverture_de)));
        startViewBtn = choice("");
        startViewBtn.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_vue_a_l_ouverture))
                .setSingleChoiceItems(new String[]{S.t(R.string.s_planning_prochains_rendez_vous), S.t(R.string.s_mois), S.t(R.string.s_jour)},
                        prefs.startView(), (d, w) -> {
                            prefs.setStartView(w);
                            updateStartView();
                            d.dismiss();
                        })
                .show());
        c.addView(startViewBtn);
        updateStartView();
        return c;
    }

    private void updateStartView() {
        String[] labels = {S.t(R.string.s_planning), S.t(R.string.s_mois), S.t(R.string.s_jour)};
        // Indexes the same three positions as the dialog; a stored value outside 0 to 2 would
        // throw here.
        startViewBtn.setText(labels[prefs.startView()] + "   ▾");
    }

    private void buildCalendars() {
        // Guards calls from syncNow or toggle that could come before the card has been built.
        if (calendarsBox == null) return;
        calendarsBox.removeAllViews();
        List<Model.Cal> cals = new ArrayList<>();
        // Copies the list under the Store.I lock so a refresh running on another thread cannot
        // change it while the rows are built.
        synchronized (Store.I) { cals.addAll(Store.I.calendars); }
        if (cals.isEmpty()) {
            TextView none = Ui.text(this,
                    prefs.hasToken() ? S.t(R.string.s_aucun_agenda_charge_synchronisez_l)
                            : S.t(R.string.s_connectez_d_abord_l_application),
                    13f, 0xFF5F6368, false);
            calendarsBox.addView(none);
        }
        for (final Model.Cal cal : cals) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            View dot = new View(this);
            dot.setBackground(Ui.dot(cal.colorInt(), this, 14));
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(Ui.dp(this, 14), Ui.dp(this, 14));
            dlp.rightMargin = Ui.dp(this, 10);
            row.addView(dot, dlp);

            Switch sw = new Switch(this);
            // Calendars of other members get the owner's name after the title, and a second line
            // gives the share label of the calendar's visibility.
            sw.setText(cal.name + (cal.mine ? "" : S.t(R.string.s_de) + cal.ownerName + ")") + "\n"
                    + Ui.shareLabel(cal.visibility));
            sw.setTextSize(15);
            sw.setTextColor(0xFF202124);
            sw.setMinHeight(Ui.dp(this, 52));
            sw.setChecked(prefs.calendarShown(cal.id));
            final long id = cal.id;
            // Visibility is stored per calendar id; the listener is attached after setChecked, so
            // building the row writes nothing.
            sw.setOnCheckedChangeListener((btn, on) -> prefs.setCalendarShown(id, on));
            row.addView(sw, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            calendarsBox.addView(row);
        }

        // The birthday and other-shared toggles are added after the calendar rows every time, even
        // when the message about no calendars is shown.
        toggleRow(calendarsBox, S.t(R.string.s_anniversaires), S.t(R.string.s_anniversaires_enregistres_sur_le_sit),
                prefs.showBirthdays())
                .setOnCheckedChangeListener((b, on) -> prefs.setShowBirthdays(on));
        toggleRow(calendarsBox, S.t(R.string.s_autres_rendez_vous_partages), S.t(R.string.s_rendez_vous_qu_un_proche),
                prefs.showOtherShared())
                .setOnCheckedChangeListener((b, on) -> prefs.setShowOtherShared(on));
    }

    // --- rappels ----------------------------------------------------------------

    private View reminders() {
        LinearLayout c = column();
        // Changing the reminder switch reschedules at once rather than waiting for onPause.
        toggleRow(c, S.t(R.string.s_rappels_sur_ce_telephone), S.t(R.string.s_une_notification_s_affiche_avant),
                prefs.reminders())
                .setOnCheckedChangeListener((b, on) -> {
                    prefs.setReminders(on);
                    Reminders.schedule(this);
                });

        c.addView(label(S.t(R.string.s_rappel_propose_pour_un_nouveau)));
        defaultReminderBtn = choice("");
        defaultReminderBtn.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_rappel_par_defaut))
                .setSingleChoiceItems(Ui.reminderLabels(), Ui.reminderIndex(prefs.defaultReminder()), (d, w) -> {
                    prefs.setDefaultReminder(Ui.REMINDERS[w]);
                    updateDefaultReminder();
                    d.dismiss();
                })
                .show());
        c.addView(defaultReminderBtn);
        updateDefaultReminder();

        toggleRow(c, S.t(R.string.s_rappels_des_anniversaires), S.t(R.string.s_a_9_h_le_jour), prefs.birthdayReminders())
                .setOnCheckedChangeListener((b, on) -> {
                    prefs.setBirthdayReminders(on);
                    Reminders.schedule(this);
                });

        notifState = Ui.text(this, "", 14f, 0xFF202124, false);
        notifState.setPadding(0, Ui.dp(this, 12), 0, 0);
        c.addView(notifState);
        // Each permission button is shown only while refreshNotif finds that permission missing.
        notifBtn = buttonWith(S.t(R.string.s_autoriser_les_notifications), false, v -> Notifs.fix(this));
        addButton(c, notifBtn);

        exactState = Ui.text(this, "", 14f, 0xFF202124, false);
        exactState.setPadding(0, Ui.dp(this, 12), 0, 0);
        c.addView(exactState);
        exactBtn = buttonWith(S.t(R.string.s_autoriser_les_rappels_a_l), false, v -> Notifs.fixExact(this));
        addButton(c, exactBtn);

        TextView hint = Ui.text(this, S.t(R.string.s_chaque_membre_choisit_ses_propres), 12f, 0xFF5F6368, false);
        hint.setPadding(0, Ui.dp(this, 8), 0, 0);
        c.addView(hint);
        return c;
    }

    private void updateDefaultReminder() {
        defaultReminderBtn.setText("🔔  " + Ui.reminderLabel(prefs.defaultReminder()) + "   ▾");
    }

    private void refreshNotif() {
        // Returns early while the reminders card has not been built yet.
        if (notifState == null) return;
        boolean visible = Notifs.visible(this);
        // When notifications cannot be shown, Notifs.problem gives the reason text, shown in
        // orange with a warning sign.
        notifState.setText(visible ? S.t(R.string.s_notifications_autorisees) : "⚠ " + Notifs.problem(this));
        notifState.setTextColor(visible ? 0xFF188038 : 0xFFE37400);
        notifBtn.setVisibility(visible ? View.GONE : View.VISIBLE);

        // Exact alarms are checked separately from notifications: reminders can be visible yet
        // shifted in time, so each has its own status line and button.
        boolean exact = Notifs.exactAlarms(this);
        exactState.setText(exact ? S.t(R.string.s_rappels_a_l_heure_exacte)
                : S.t(R.string.s_android_peut_decaler_les_rappels));
        exactState.setTextColor(exact ? 0xFF188038 : 0xFFE37400);
        exactBtn.setVisibility(exact ? View.GONE : View.VISIBLE);
    }

    // --- synchro, partage, version ---------------------------------------------

    private View syncAndVersion() {
        LinearLayout c = column();
        c.addView(label(S.t(R.string.s_synchronisation_2)));
        syncState = Ui.text(this, "", 14f, 0xFF202124, false);
        c.addView(syncState);
        addButton(c, buttonWith(S.t(R.string.s_synchroniser_maintenant), true, v -> syncNow()));

        toggleRow(c, S.t(R.string.s_synchronisation_automatique), S.t(R.string.s_toutes_les_3_heures_environ),
                prefs.backgroundSync())
                .setOnCheckedChangeListener((b, on) -> {
                    prefs.setBackgroundSync(on);
                    // Sync.reset follows each change to the background-sync switch so the new
                    // setting takes effect at once.
                    Sync.reset(this);
                });

        c.addView(label(S.t(R.string.s_partage_par_defaut_des_nouveaux)));
        shareBox = column();
        c.addView(shareBox);
        buildShare();

        c.addView(label(S.t(R.string.s_application)));
        versionState = Ui.text(this, "", 14f, 0xFF202124, false);
        c.addView(versionState);
        // The controls from AutoUpdate sit between the version line and the manual check button.
        c.addView(AutoUpdate.controls(this));
        updateVersion();

        addButton(c, buttonWith(S.t(R.string.s_rechercher_une_mise_a_jour), false, v -> {
            versionState.setText(S.t(R.string.s_recherche));
            new Thread(() -> {
                try {
                    String url = prefs.apiUrl();
                    // The version request is sent without a token, so it also works when
                    // disconnected; any failure is ignored and the current state is shown again.
                    Updates.store(this, new Api(url, null).get("version").optJSONObject("app"));
                } catch (Exception ignored) {}
                // Runs after both success and failure, replacing the "searching" text.
                h.post(this::updateVersion);
            }).start();
        }));

        addButton(c, buttonWith(S.t(R.string.s_ouvrir_l_agenda_sur_ixtedor), false, v -> {
            try {
                // The catch covers the case where no app can open the link, since starting the
                // activity then throws a runtime exception.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://calendar-service.example/agenda/index.php")));
            } catch (RuntimeException ignored) {}
        }));
        return c;
    }

    private void syncNow() {
        // Without a token there is nothing to fetch, so a toast replaces the status update.
        if (!prefs.hasToken()) {
            Ui.toast(this, S.t(R.string.s_connectez_d_abord_l_application));
            return;
        }
        if (syncState != null) {
            syncState.setTextColor(0xFF5F6368);
            syncState.setText(S.t(R.string.s_synchronisation));
        }
        new Thread(() -> {
            // Runs on a worker thread with the application context, which outlives this activity
            // if the user leaves before the refresh ends.
            Store.I.refresh(getApplicationContext());
            h.post(() -> {
                // Both views are refreshed after the sync, because the refresh can change the
                // event count, the date range and the calendar list.
                updateSync();
                buildCalendars();
            });
        }).start();
    }

    private void updateSync() {
        if (syncState == null) return;
        long last = prefs.lastSync();
        String error = prefs.lastSyncError();
        int count;
        // The event count is read under the Store.I lock because a refresh may be changing the
        // list on another thread.
        synchronized (Store.I) { count = Store.I.occs.size(); }
        StringBuilder sb = new StringBuilder();
        // A last-sync time of 0 or less means the app has never synced.
        sb.append(last > 0 ? S.t(R.string.s_derniere_synchronisation) + Ui.dateTime(last) : S.t(R.string.s_jamais_synchronise));
        // Counts and the date range are added only once the store has been loaded; like the
        // count, they are read under the Store.I lock.
        synchronized (Store.I) {
            if (Store.I.loaded) {
                sb.append("\n").append(count).append(S.t(R.string.s_rendez_vous_charges))
                        .append(Store.I.calendars.size()).append(S.t(R.string.s_agendas_du))
                        .append(Ui.dateButton(Ui.parse(Store.I.from))).append(S.t(R.string.s_au))
                        .append(Ui.dateButton(Ui.parse(Store.I.to))).append(".");
            }
        }
        // An empty error string means the last sync succeeded; any other text adds a warning line
        // and turns the whole status orange.
        if (!error.isEmpty()) sb.append("\n⚠ ").append(error);
        syncState.setText(sb.toString());
        syncState.setTextColor(error.isEmpty() ? 0xFF202124 : 0xFFE37400);
    }

    private void buildShare() {
        if (shareBox == null) return;
        shareBox.removeAllViews();
        // Rebuilt after each connection test because the allowed share options come from the
        // server; the current default is preselected.
        final Form.Share group = new Form.Share(this, prefs.shareOptions(), prefs.share());
        // Every change in the radio group saves the group's current value as the new default
        // share.
        group.group.setOnCheckedChangeListener((g, id) -> prefs.setShare(group.value()));
        shareBox.addView(group.group);
        TextView hint = Ui.text(this,
                prefs.shareOptions().contains(Prefs.SHARE_FOYER)
                        ? S.t(R.string.s_vous_pouvez_changer_le_partage)
                        : S.t(R.string.s_rejoignez_un_foyer_sur_ixtedor),
                12f, 0xFF5F6368, false);
        shareBox.addView(hint);
    }

    private void updateVersion() {
        // A null result means no newer version is stored, so the installed version is shown as up
        // to date in the normal text colour; otherwise the newer version is named in blue.
        String newer = Updates.newerVersion(this);
        versionState.setText(S.t(R.string.s_version_installee) + "1.27.0"
                + (newer == null ? S.t(R.string.s_a_jour) : S.t(R.string.s_version) + newer + S.t(R.string.s_disponible_touchez_le_bandeau_de)));
        versionState.setTextColor(newer == null ? 0xFF202124 : 0xFF1D4ED8);
    }
}
