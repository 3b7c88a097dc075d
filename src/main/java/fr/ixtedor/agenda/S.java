/*
 * Holds the application context for looking up strings, picks the display locale from the system
 * language, and shows server warnings as toasts. init() must run before t(), because t() reads the
 * stored context without a null check.
 */
package fr.ixtedor.agenda;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

final class S {
    private S() {}

    private static Context app;

    static void init(Context c) {
        // Falls back to the given context when it reports no application context.
        app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    static String t(int resId) {
        return app.getString(resId);
    }

    /**
     * Locale de l'app = langue du système si elle fait partie des langues prises
     * en charge ; l'arabe utilise le calendrier grégorien et les chiffres latins.
     * Une autre langue retombe sur le français.
     */
    static Locale locale() {
        // Supported languages return the system locale unchanged, region included. Unsupported
        // ones fall back to French (France).
        Locale sys = Locale.getDefault();
        String l = sys.getLanguage();
        if ("fr".equals(l) || "en".equals(l) || "de".equals(l) || "es".equals(l)
                || "it".equals(l) || "nl".equals(l) || "pt".equals(l) || "tr".equals(l)
                || "pl".equals(l) || "ro".equals(l) || "cs".equals(l) || "sk".equals(l)
                || "sv".equals(l) || "uk".equals(l) || "hu".equals(l) || "da".equals(l)
                || "hr".equals(l) || "fi".equals(l)) return sys;
        // Arabic keeps its language but uses the Gregorian calendar and Latin digits, through
        // Unicode locale extensions.
        if ("ar".equals(l))
            return Locale.forLanguageTag("ar-u-ca-gregory-nu-latn");  // chiffres latins
        return Locale.FRANCE;
    }

    static String lang() {
        return locale().getLanguage();
    }

    /** Avertissement éventuel d'une réponse du serveur → toast sur le thread UI. */
    static void warn(JSONObject resp) {
        // Does nothing without a response, before init(), or when "warning" is missing or blank.
        if (resp == null || app == null) return;
        String w = resp.optString("warning", "").trim();
        if (w.isEmpty()) return;
        // Posts to the main looper so callers on any thread can use it.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(app, w, Toast.LENGTH_LONG).show());
    }
}
