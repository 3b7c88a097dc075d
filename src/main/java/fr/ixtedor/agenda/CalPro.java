/*
 * Per-instance settings of the month widget, kept in the app's preferences under keys that carry
 * the widget id: theme, transparency, font, weeks, emojis, account colours, fit, the hidden
 * sources and the month offset. The cell colours come from the widget's palette picks or, with
 * account colours on, from the account's stationery (Paper). holidays gives the French public
 * holidays of a year, Easter-based ones included.
 */
package fr.ixtedor.agenda;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Réglages du widget Calendrier Pro, un jeu par instance. */
final class CalPro {
    private CalPro() {}

    /** Palette du widget, et le nom de chaque couleur pour les lecteurs d'écran. */
    static final int[] COLORS = {0xFF2563EB, 0xFF16A34A, 0xFFDC2626, 0xFFEA580C, 0xFF9333EA, 0xFFDB2777};
    static final int[] COLOR_NAMES = {R.string.cp_col_blue, R.string.cp_col_green, R.string.cp_col_red,
            R.string.cp_col_orange, R.string.cp_col_purple, R.string.cp_col_pink};

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("ixtedor_agenda", Context.MODE_PRIVATE);
    }

    private static String k(int id, String key) { return "cp_" + id + "_" + key; }

    /** 0 auto (mode nuit du système) · 1 clair · 2 sombre · 3 anthracite. */
    static int theme(Context c, int id) { return sp(c).getInt(k(id, "theme"), 0); }
    /** Transparence du fond, en %, par pas de 10. */
    static int transparency(Context c, int id) { return sp(c).getInt(k(id, "transp"), 0); }
    /** 0 compacte · 1 normale · 2 grande. */
    static int font(Context c, int id) { return sp(c).getInt(k(id, "font"), 1); }
    static boolean weeks(Context c, int id) { return sp(c).getBoolean(k(id, "weeks"), true); }
    static boolean emojis(Context c, int id) { return sp(c).getBoolean(k(id, "emojis"), true); }
    static boolean accountColors(Context c, int id) { return sp(c).getBoolean(k(id, "account"), false); }
    static boolean fit(Context c, int id) { return sp(c).getBoolean(k(id, "fit"), false); }
    /** Sources masquées : ids d'agenda, "o" autres, "b" anniversaires, "h" fériés, "s" postes. */
    static Set<String> hidden(Context c, int id) {
        return new HashSet<>(sp(c).getStringSet(k(id, "hidden"), new HashSet<>()));
    }
    /** Position dans COLORS d'une couleur choisie (accent, sunday, holiday). */
    static int idx(Context c, int id, String key, int def) {
        int i = sp(c).getInt(k(id, "c_" + key), def);
        return i >= 0 && i < COLORS.length ? i : def;
    }

    static void save(Context c, int id, boolean account, boolean fit, int theme, int transp,
                     int accent, int sunday, int holiday, int font, boolean weeks, boolean emojis,
                     Set<String> hidden) {
        sp(c).edit()
                .putBoolean(k(id, "account"), account).putBoolean(k(id, "fit"), fit)
                .putInt(k(id, "theme"), theme).putInt(k(id, "transp"), transp)
                .putInt(k(id, "c_accent"), accent).putInt(k(id, "c_sunday"), sunday)
                .putInt(k(id, "c_holiday"), holiday).putInt(k(id, "font"), font)
                .putBoolean(k(id, "weeks"), weeks).putBoolean(k(id, "emojis"), emojis)
                .putStringSet(k(id, "hidden"), new HashSet<>(hidden))
                .apply();
    }

    /** Décalage en mois depuis le mois courant. */
    static int offset(Context c, int id) { return sp(c).getInt(k(id, "offset"), 0); }
    static void setOffset(Context c, int id, int months) { sp(c).edit().putInt(k(id, "offset"), months).apply(); }

    /** Widgets retirés : leurs réglages s'en vont. */
    static void forget(Context c, int[] ids) {
        SharedPreferences p = sp(c);
        SharedPreferences.Editor e = p.edit();
        for (int id : ids)
            for (String key : p.getAll().keySet())
                if (key.startsWith("cp_" + id + "_")) e.remove(key);
        e.apply();
    }

    // ---------- Couleurs des cases ----------

    static int accent(Context c, int id) {
        return accountColors(c, id) ? Paper.today : COLORS[idx(c, id, "accent", 0)];
    }
    static int sunday(Context c, int id) {
        return accountColors(c, id) ? Paper.sunday : COLORS[idx(c, id, "sunday", 2)];
    }
    static int holiday(Context c, int id) {
        return accountColors(c, id) ? Paper.holiday : COLORS[idx(c, id, "holiday", 3)];
    }
    /** Samedi et semaine : sans teinte, sauf avec les couleurs du compte. */
    static int saturday(Context c, int id) { return accountColors(c, id) ? Paper.saturday : 0; }
    static int weekday(Context c, int id) { return accountColors(c, id) ? Paper.weekday : 0; }

    // ---------- Jours fériés ----------

    /** Jours fériés français de l'année : "AAAA-MM-JJ" → libellé (id de chaîne). */
    static Map<String, Integer> holidays(int year) {
        Map<String, Integer> m = new HashMap<>();
        put(m, year, 1, 1, R.string.cp_h_newyear);
        put(m, year, 5, 1, R.string.cp_h_labour);
        put(m, year, 5, 8, R.string.cp_h_victory);
        put(m, year, 7, 14, R.string.cp_h_national);
        put(m, year, 8, 15, R.string.cp_h_assumption);
        put(m, year, 11, 1, R.string.cp_h_allsaints);
        put(m, year, 11, 11, R.string.cp_h_armistice);
        put(m, year, 12, 25, R.string.cp_h_christmas);
        // Pâques (calcul grégorien anonyme), puis lundi de Pâques, Ascension, lundi de Pentecôte.
        int a = year % 19, b = year / 100, cc = year % 100, d = b / 4, e = b % 4;
        int f = (b + 8) / 25, g = (b - f + 1) / 3, h = (19 * a + b - d - g + 15) % 30;
        int i = cc / 4, kk = cc % 4, l = (32 + 2 * e + 2 * i - h - kk) % 7;
        int mm = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * mm + 114) / 31, day = (h + l - 7 * mm + 114) % 31 + 1;
        Calendar easter = Calendar.getInstance();
        easter.clear();
        easter.set(year, month - 1, day);
        long t = easter.getTimeInMillis();
        m.put(Ui.isoDay(Ui.addDays(t, 1)), R.string.cp_h_easter);
        m.put(Ui.isoDay(Ui.addDays(t, 39)), R.string.cp_h_ascension);
        m.put(Ui.isoDay(Ui.addDays(t, 50)), R.string.cp_h_whit);
        return m;
    }

    private static void put(Map<String, Integer> m, int y, int month, int day, int name) {
        m.put(String.format(java.util.Locale.US, "%04d-%02d-%02d", y, month, day), name);
    }
}
