/*
 * Automatic update offers. init, at process start, opens the app's preferences, where the
 * automatic-updates switch (on unless turned off) and the last version offered are kept. controls
 * is that switch, shown in Réglages under the version line. On each resume of the main screen,
 * with the switch on, a newer version known from the server (Updates) that was not offered yet is
 * offered once in a dialog; installing goes through Installer with the kept SHA-256.
 */
package fr.ixtedor.agenda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

/** Mises à jour automatiques. */
final class AutoUpdate {
    private AutoUpdate() {}

    private static SharedPreferences sp;

    static void init(Application app) {
        sp = app.getSharedPreferences("ixtedor_agenda", Context.MODE_PRIVATE);
    }

    /** L'interrupteur « Mises à jour automatiques » des Réglages. */
    static View controls(Activity a) {
        Switch s = new Switch(a);
        s.setText(S.t(R.string.au_switch));
        s.setTextSize(15);
        s.setTextColor(0xFF202124);
        s.setMinHeight(Ui.dp(a, 48));
        s.setChecked(sp.getBoolean("auto_update", true));
        s.setOnCheckedChangeListener((b, on) -> sp.edit().putBoolean("auto_update", on).apply());
        s.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return s;
    }

    /** Propose une fois chaque nouvelle version connue, si l'interrupteur est ouvert. */
    static void onResume(Activity a) {
        String v = Updates.newerVersion(a);
        if (!sp.getBoolean("auto_update", true) || v == null || v.equals(sp.getString("auto_update_offered", "")))
            return;
        sp.edit().putString("auto_update_offered", v).apply();
        new AlertDialog.Builder(a)
                .setTitle(S.t(R.string.au_title))
                .setMessage(a.getString(R.string.au_msg, v))
                .setPositiveButton(S.t(R.string.upd_btn_install),
                        (d, w) -> Installer.start(a, v, Updates.downloadUrl(a), Updates.sha256(a)))
                .setNegativeButton(S.t(R.string.au_later), null)
                .show();
    }
}
