/*
 * What the server says of the newest APK. Not written yet (its own issue).
 */
package fr.ixtedor.agenda;

import android.content.Context;

import org.json.JSONObject;

/** Mises à jour proposées par le serveur. */
final class Updates {
    private Updates() {}

    static void store(Context c, JSONObject app) {}

    static String newerVersion(Context c) { return null; }

    static String downloadUrl(Context c) { return null; }

    static boolean checkIfDue(Context c) { return false; }
}
