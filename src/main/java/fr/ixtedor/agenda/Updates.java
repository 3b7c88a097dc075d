/*
 * What the server says of the newest APK. store keeps the `app` object of a `ping` or `version`
 * reply (version, url, sha256) in the app's preferences; newerVersion compares the kept version
 * with the installed one (the manifest's versionName), number by number, and names it only when
 * it is newer. checkIfDue runs off the main thread on every resume of the main screen: it asks
 * `version`, without a token, at most once every few hours, and keeps the answer.
 */
package fr.ixtedor.agenda;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Mises à jour proposées par le serveur. */
final class Updates {
    private Updates() {}

    /** Écart minimal entre deux demandes de `version` : 6 heures. */
    private static final long EVERY = 6 * 3600_000L;

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("ixtedor_agenda", Context.MODE_PRIVATE);
    }

    /** Garde l'objet `app` du serveur ; null laisse ce qui est gardé. */
    static void store(Context c, JSONObject app) {
        if (app == null) return;
        sp(c).edit().putString("update_version", app.optString("version", ""))
                .putString("update_url", app.optString("url", ""))
                .putString("update_sha256", app.optString("sha256", "")).apply();
    }

    /** La version gardée si elle est plus récente que celle installée, sinon null. */
    static String newerVersion(Context c) {
        String kept = sp(c).getString("update_version", "");
        String installed;
        try {
            installed = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
        return compare(kept, installed) > 0 ? kept : null;
    }

    /** Adresse de l'APK proposé (null si aucune). */
    static String downloadUrl(Context c) {
        String url = sp(c).getString("update_url", "");
        return url.isEmpty() ? null : url;
    }

    /** SHA-256 attendu de l'APK proposé (null si le serveur n'en a pas donné). */
    static String sha256(Context c) {
        String sha = sp(c).getString("update_sha256", "");
        return sha.isEmpty() ? null : sha;
    }

    /**
     * Demande `version` si la dernière demande date de plus de 6 heures ; vrai quand une réponse
     * est arrivée (et gardée). Hors du thread principal.
     */
    static boolean checkIfDue(Context c) {
        long now = System.currentTimeMillis();
        SharedPreferences sp = sp(c);
        if (now - sp.getLong("update_checked", 0) < EVERY) return false;
        sp.edit().putLong("update_checked", now).apply();
        try {
            store(c, new Api(new Prefs(c).apiUrl(), null).get("version").optJSONObject("app"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Compare deux versions nombre par nombre (« 1.27.10 » > « 1.27.9 », « 1.27 » = « 1.27.0 »). */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    /** Le i-ième nombre d'une version : ses chiffres de tête, 0 s'il n'y en a pas. */
    private static int number(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
        try { return digits.isEmpty() ? 0 : Integer.parseInt(digits); }
        catch (NumberFormatException e) { return 0; }
    }
}
