/*
 * The account's trial state, told by the server's replies. Every reply goes through onResponse
 * (Api.read); only a reply to a request that carried a token tells anything: a 402, or
 * `trial.expired`, means the trial is over; a success that does not say so means the account may
 * use the app. The state is kept in the app's preferences and read back by init at process start.
 * While it is over, the main screen shows a banner above its content (wrap, refreshBanner) and
 * every widget is replaced by the pbw_trial panel (push). A change of state redraws both.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** Période d'essai. */
final class Trial {
    private Trial() {}

    private static Context app;
    private static SharedPreferences sp;
    /** Essai terminé, d'après la dernière réponse qui en disait quelque chose. */
    private static volatile boolean expired;
    /** Le bandeau de l'écran principal affiché en dernier. */
    private static WeakReference<View> banner = new WeakReference<>(null);

    /** Au démarrage du processus : relit l'état gardé. */
    static void init(Application a) {
        app = a;
        sp = a.getSharedPreferences("ixtedor_agenda", Context.MODE_PRIVATE);
        expired = sp.getBoolean("trial_expired", false);
    }

    /** Chaque réponse du serveur ; seules celles d'une requête avec jeton disent l'état de l'essai. */
    static void onResponse(int code, JSONObject json, boolean withToken) {
        if (!withToken) return;
        JSONObject trial = json == null ? null : json.optJSONObject("trial");
        boolean over;
        if (code == 402 || (trial != null && trial.optBoolean("expired", false))) over = true;
        else if (code < 400 && json != null && json.optBoolean("success", false)) over = false;
        else return;
        if (over == expired) return;
        expired = over;
        sp.edit().putBoolean("trial_expired", over).apply();
        // Le bandeau et les widgets suivent, sur le thread principal.
        new Handler(Looper.getMainLooper()).post(() -> {
            refreshBanner();
            AgendaWidget.updateAll(app);
        });
    }

    /** L'écran principal sous un bandeau, visible seulement quand l'essai est terminé. */
    static View wrap(Activity a, View content) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFFF8FAFC);
        col.setFitsSystemWindows(true);

        LinearLayout b = new LinearLayout(a);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackground(Ui.round(0xFFFDECEA, 0, 12, a));
        b.setPadding(Ui.dp(a, 14), Ui.dp(a, 10), Ui.dp(a, 14), Ui.dp(a, 10));
        b.addView(Ui.text(a, S.t(R.string.trial_expired), 15f, 0xFFB3261E, true));
        b.addView(Ui.text(a, S.t(R.string.trial_needs), 13f, 0xFF5F6368, false));
        Button open = Ui.button(a, S.t(R.string.trial_open), true);
        // La page du compte sur le site, pour s'abonner.
        open.setOnClickListener(v -> DayActivity.openWeb(a, "/agenda/index.php"));
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-1, -2);
        olp.topMargin = Ui.dp(a, 8);
        b.addView(open, olp);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.setMargins(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
        col.addView(b, blp);

        col.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        banner = new WeakReference<>(b);
        refreshBanner();
        return col;
    }

    /** Montre ou cache le bandeau selon l'état connu. */
    static void refreshBanner() {
        View b = banner.get();
        if (b != null) b.setVisibility(expired ? View.VISIBLE : View.GONE);
    }

    /** Met à jour le widget `id` avec `views`, ou, l'essai terminé, avec le panneau d'essai. */
    static void push(Context c, AppWidgetManager manager, int id, RemoteViews views) {
        if (!expired) {
            manager.updateAppWidget(id, views);
            return;
        }
        RemoteViews panel = new RemoteViews(c.getPackageName(), R.layout.pbw_trial);
        panel.setTextViewText(R.id.pbt_title, S.t(R.string.trial_expired));
        panel.setTextViewText(R.id.pbt_sub, S.t(R.string.trial_needs));
        panel.setOnClickPendingIntent(R.id.pbt_root, WBase.pendingFor(c, MainActivity.class, id));
        manager.updateAppWidget(id, panel);
    }
}
