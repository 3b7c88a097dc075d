/*
 * Holds process-wide display settings and calendar data taken from a server JSON payload: day
 * colours, the saint-of-the-day index and contact birthdays. All of it lives in volatile statics,
 * so a UI thread reads whatever the last apply() published. Rendering code then asks on() and
 * saintColor() for readable text colours, saint() for a day's name, birthdays() for the people to
 * show on a day, and moon() for the lunar phase. Each collection is rebuilt locally and swapped in
 * with one assignment, so readers never see a half-filled map. moon() computes and caches a whole
 * year of phase dates the first time that year is requested.
 */
package fr.ixtedor.agenda;

import org.json.JSONArray;
import org.json.JSONObject;

/** Paper : couleurs des jours, saints du jour, anniversaires et phases de
 *  lune, d'après les réglages reçus de l'API (paper, paper_ui,
 *  paper_defaults). */
final class Paper {
    /**
     * These initial values equal the fallbacks passed in colors(), so before any apply() the
     * colours match those produced by a payload without a "paper" object.
     */
    static volatile int holiday = 0xFFEF4444;
    static volatile int sunday  = 0xFF4A90E2;
    static volatile int saturday = 0;           // 0 = pas de teinte
    static volatile int weekday  = 0;           // 0 = défaut
    static volatile int saintText = 0;          // 0 = couleur de repli
    static volatile int today    = 0xFF22C55E;
    static volatile int birthday = 0xFFFFEB3B;
    static volatile boolean saintsOn = true, moonsOn = true;

    /** Icônes des phases : nouvelle lune, premier quartier, pleine lune, dernier quartier. */
    static final String[] MOON_ICONS = {"\ud83c\udf11", "\ud83c\udf13", "\ud83c\udf15", "\ud83c\udf17"};
    /**
     * Indexed by the same phase number 0..3 as MOON_ICONS and the value moon() returns; the
     * entries are string resource ids.
     */
    static final int[] MOON_NAMES = {R.string.cp_moon_new, R.string.cp_moon_first, R.string.cp_moon_full,
            R.string.cp_moon_last};

    private Paper() {}

    /** Réglages d'affichage (paper_ui). */
    static volatile JSONObject ui;
    /** Défauts structurels du serveur (paper_defaults). */
    static volatile JSONObject defaults;
    /**
     * paper must be non-null, since optJSONObject is called on it directly. ui and defaults are
     * stored first, then the colours, then saints and contact birthdays. A missing "paper"
     * sub-object resets every colour to its fallback through colors(null).
     */
    static void apply(JSONObject paper) {
        ui = paper.optJSONObject("paper_ui");
        defaults = paper.optJSONObject("paper_defaults");
        colors(paper.optJSONObject("paper"));
        saintsData(paper);
    }

    static volatile JSONObject current;
    /** Couleurs des jours ; une couleur absente garde sa valeur par défaut. */
    static void colors(JSONObject p) {
        // Keeps the raw object, possibly null, for other readers.
        current = p;
        holiday  = color(p, "holiday",  0xFFEF4444);
        sunday   = color(p, "sunday",   0xFF4A90E2);
        saturday = color(p, "saturday", 0);
        weekday  = color(p, "weekday",  0);
        saintText = color(p, "saint", 0);
        today    = color(p, "today",   0xFF22C55E);
        birthday = color(p, "birthday", 0xFFFFEB3B);
        // Both flags default to on: a null object or a missing key gives true, and only an
        // explicit 0 turns them off. For example, {"saints":0} sets saintsOn to false.
        saintsOn = p == null || p.optInt("saints", 1) != 0;
        moonsOn  = p == null || p.optInt("moons", 1) != 0;
    }

    /** Saints par date (MM-JJ → nom). */
    private static volatile java.util.Map<String, String> saints = new java.util.HashMap<>();
    // anniversaires aussi issus des contacts
    static final class Contact {
        long id, agendaId; int month, day, year; String first = "", last = "";
    }
    private static volatile java.util.List<Contact> contactBirthdays = new java.util.ArrayList<>();
    /**
     * Builds the new saint map and contact list locally and publishes each with one volatile
     * write, so a concurrent saint() or birthdays() sees either the old or the new complete
     * collection. A missing "saints" or "contact_birthdays" key yields an empty collection, which
     * clears the previous data.
     */
    private static void saintsData(JSONObject paper) {
        java.util.Map<String, String> m = new java.util.HashMap<>();
        JSONObject s = paper.optJSONObject("saints");
        // Keys are taken as given and must be "MM-DD" strings to match the lookup in saint();
        // values pass through optString.
        if (s != null) for (java.util.Iterator<String> it = s.keys(); it.hasNext();) {
            String k = it.next(); m.put(k, s.optString(k)); }
        saints = m;
        java.util.List<Contact> cb = new java.util.ArrayList<>();
        JSONArray ca = paper.optJSONArray("contact_birthdays");
        if (ca != null) for (int i = 0; i < ca.length(); i++) {
            // Entries that are not objects are skipped, so one bad entry does not drop the whole
            // list.
            JSONObject c = ca.optJSONObject(i); if (c == null) continue;
            Contact k = new Contact();
            k.id = c.optLong("id"); k.agendaId = c.optLong("agenda_id");
            k.month = c.optInt("m"); k.day = c.optInt("d");
            // A null or missing year becomes 0, which birthdays() treats as unknown: no age is
            // computed and there is no lower year bound.
            k.year = c.isNull("y") ? 0 : c.optInt("y");
            k.first = c.optString("first", "").trim(); k.last = c.optString("last", "").trim();
            cb.add(k);
        }
        contactBirthdays = cb;
    }

    /** Couleur lue sous une clé : clé absente → repli, texte vide → 0 (aucune couleur). */
    private static int color(JSONObject object, String key, int fallback) {
        // There are three outcomes. An absent key gives the fallback. A present but empty string
        // gives 0, meaning no colour, which lets the server switch off a tint that has a non-zero
        // default. Anything else is parsed by Ui.color with the same fallback.
        if (object == null || !object.has(key)) return fallback;
        String hex = object.optString(key, "");
        return hex.isEmpty() ? 0 : Ui.color(hex, fallback);
    }

    private static int light(int c) {
        // Weighted brightness from 0 to 255 built from the RGB bytes, ignoring alpha, with weights
        // 299, 587 and 114 per thousand. For 0xFF4A90E2: (74*299 + 144*587 + 226*114) / 1000 =
        // 132418 / 1000 = 132.
        return (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
    }

    /** Couleur de texte lisible sur un fond. */
    static int on(int bg) {
        // With a threshold of 140, the default Sunday blue (brightness 132) gets white text, while
        // the default birthday yellow 0xFFFFEB3B (brightness 220) gets the dark colour.
        return light(bg) >= 140 ? 0xFF0F172A : 0xFFFFFFFF;
    }

    /** Texte de saint : si "saint" est défini et lisible sur la case. */
    static int saintColor(int dayFg, int circled) {
        // The circled colour is returned when no saint colour is set, or when the saint colour's
        // brightness is within 70 of the day's foreground. For example, a white foreground (255)
        // against a saint colour of brightness 200 differs by 55, so circled is used.
        if (saintText == 0) return circled;
        if (Math.abs(light(saintText) - light(dayFg)) >= 70) return saintText;
        return circled;
    }

    /** Nom de saint du jour (vide si absent de l'index). */
    static String saint(long millisUtcDay) {
        // Drops the first five characters (year and hyphen) of the ISO day, so the lookup key has
        // the same "MM-DD" form as the map keys. An unknown date yields an empty string.
        String md = Ui.isoDay(millisUtcDay).substring(5); // "MM-JJ"
        String s = saints.get(md);
        return s == null ? "" : s;
    }

    /** "Prénom NOM" tronqué : NOM ≤ 7 caractères gardé, au-delà 6 lettres + '.' . */
    private static String shortName(String first, String last) {
        String up = last.toUpperCase(Ui.loc());
        // The surname is upper-cased with the app locale. A surname of up to 7 characters is kept
        // whole; a 10-letter surname becomes its first six letters plus '.'. trim() removes the
        // stray space when either part is empty.
        String n = last.length() > 7 ? last.substring(0, 6).toUpperCase(Ui.loc()) + "." : up;
        return (first + " " + n).trim();
    }
    /** Nom de la personne extrait d'un titre d'anniversaire ("Anniversaire de Prénom Nom" → "Prénom Nom"). */
    private static String personName(String title) {
        // The pattern is case-insensitive and Unicode-aware. It strips an optional leading
        // "joyeux", then "anniversaire", "anniv", "anniv." or "birthday", then an optional "de ",
        // "d'" or "d’" or ":" separator. If nothing remains, the whole trimmed title is used
        // instead.
        String t = title.replaceFirst(
            "(?iu)^\\s*(?:joyeux\\s+)?(?:anniversaire|anniv\\.?|birthday)\\s*(?:de\\s+|d[\u2019']\\s*|:\\s*)?", "").trim();
        return t.isEmpty() ? title.trim() : t;
    }

    /** Anniversaire du jour : label "Prénom NOM" et âge. */
    static final class Birthday {
        String name;   // nom brut
        String label;  // "Prénom NOM"
        int age;
        Model.Occ occ; // null = issu d'un contact sans événement d'agenda dédié
        long contactId;
    }

    /** Les anniversaires du jour avec l'âge. */
    static java.util.List<Birthday> birthdays(long dayMillis, java.util.List<Model.Occ> occs,
                                              boolean include) {
        // Gathers two sources in order: agenda occurrences whose event is flagged as a birthday,
        // then contacts without an agenda id whose month and day match the displayed day. When
        // include is false, the result is an empty list.
        java.util.List<Birthday> list = new java.util.ArrayList<>();
        if (!include) return list;
        // The year, month and day come from the default time zone, and the month is converted to
        // 1..12 to match Contact.month.
        java.util.Calendar dc = java.util.Calendar.getInstance();
        dc.setTimeInMillis(dayMillis);
        int yyyy = dc.get(java.util.Calendar.YEAR);
        int mm = dc.get(java.util.Calendar.MONTH) + 1;
        int dd = dc.get(java.util.Calendar.DAY_OF_MONTH);
        boolean leap = new java.util.GregorianCalendar().isLeapYear(yyyy);
        for (Model.Occ o : occs) {
            if (!o.ev.birthday()) continue;
            Birthday b = new Birthday();
            b.occ = o;
            b.name = o.ev.title;
            String nm = personName(o.ev.title);
            // The cleaned name is split into its first word and the remainder. Names of at most
            // four words are shortened to "First LAST" with the remainder as the surname; longer
            // names are kept as the stripped text.
            String[] t = nm.split("\\s+", 2);
            if (nm.split("\\s+").length <= 4)
                nm = shortName(t[0], t.length > 1 ? t[1] : "");
            b.label = nm;
            // An age is computed only when the birth year is after 1900, and it is kept only
            // within 1..130; otherwise it is 0, meaning unknown. For example, birthYear 1990 shown
            // in 2025 gives 35.
            int age = o.ev.birthYear > 1900 ? yyyy - o.ev.birthYear : 0;
            b.age = (age > 0 && age <= 130) ? age : 0;
            // lien vers la fiche du contact rattaché à cet événement
            for (Contact k : contactBirthdays)
                if (k.agendaId == o.ev.id) { b.contactId = k.id; break; }
            list.add(b);
        }
        // contacts sans événement d'agenda dédié : le jour vient du contact lui-même
        // (29 février fêté le 28 les années non bissextiles)
        for (Contact k : contactBirthdays) {
            // Skips contacts linked to an agenda event (they are left to the occurrence loop
            // above), contacts from another month, and years before a known birth year.
            if (k.agendaId != 0 || k.month != mm || (k.year > 0 && yyyy < k.year)) continue;
            // A 29 February contact is shown on the 28th in a non-leap year such as 2023, and on
            // the 29th in a leap year.
            int d = (k.month == 2 && k.day == 29 && !leap) ? 28 : k.day;
            if (d != dd) continue;
            Birthday b = new Birthday();
            b.name = (k.first + " " + k.last).trim();
            // Without a first name, the last name is passed as the first argument, so it is kept
            // as written rather than upper-cased or truncated.
            b.label = k.first.isEmpty() ? shortName(k.last, "") : shortName(k.first, k.last);
            int age = k.year > 1900 ? yyyy - k.year : 0;
            b.age = (age > 0 && age <= 130) ? age : 0;
            b.contactId = k.id;
            list.add(b);
        }
        return list;
    }

    // phases de lune, calculées une fois par année
    private static final java.util.Map<Integer, java.util.Map<String, Integer>> MOONS =
            new java.util.HashMap<>();
    /**
     * Returns the phase number 0..3 whose instant falls on the ISO day of dayMillis, or -1 when no
     * phase falls on that day.
     */
    static synchronized int moon(long dayMillis) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(dayMillis);
        int y = c.get(java.util.Calendar.YEAR);
        java.util.Map<String, Integer> m = MOONS.get(y);
        if (m == null) {
            m = new java.util.HashMap<>();
            // k counts lunations from 2000 at 12.3685 per year. Starting two lunations early and
            // scanning 17 lunations of four quarters covers the whole year with margin, and only
            // dates that begin with the year are kept. For y=2024: floor(24*12.3685)=296, so k
            // runs from 294 to 310.
            double k0 = Math.floor((y - 2000) * 12.3685) - 2;
            for (double k = k0; k < k0 + 17; k++) for (int q = 0; q < 4; q++) {
                // Quarter phases are fractional lunation numbers: first quarter at +0.25, full at
                // +0.5, last quarter at +0.75.
                long t = phaseTime(k + q * 0.25, q);
                String d = Ui.isoDay(t);
                if (d.startsWith(y + "-")) m.put(d, q);
            }
            MOONS.put(y, m);
        }
        Integer q = m.get(Ui.isoDay(dayMillis));
        return q == null ? -1 : q;
    }
    private static double sin(double a) { return Math.sin(a); }
    /**
     * Turns a lunation number into an instant. It starts from a mean Julian day jde, then adds a
     * periodic correction cs built from the angles sa, ma, mf and om, with e scaling the sa terms.
     * New and full moons share one series with slightly different coefficients; quarters use their
     * own series plus the extra term add.
     */
    private static long phaseTime(double k, int q) {
        double rad = Math.PI / 180;
        double t = k / 1236.85, t2 = t * t, t3 = t2 * t;
        double e = 1 - 0.002516 * t - 0.0000074 * t2;
        double sa = (2.5534 + 29.1053567 * k - 0.0000014 * t2) * rad;
        double ma = (201.5643 + 385.81693528 * k + 0.0107582 * t2) * rad;
        double mf = (160.7108 + 390.67050284 * k - 0.0016118 * t2) * rad;
        double om = (124.7746 - 1.56375588 * k + 0.0020672 * t2) * rad;
        double jde = 2451550.09766 + 29.530588861 * k + 0.00015437 * t2
                - 0.000000150 * t3;
        double cs;
        if (q == 0 || q == 2) {
            cs = (q == 0 ? -0.40720 : -0.40614) * sin(ma)
               + (q == 0 ?  0.17241 :  0.17302) * e * sin(sa)
               + (q == 0 ?  0.01608 :  0.01614) * sin(2 * ma)
               + (q == 0 ?  0.01039 :  0.01043) * sin(2 * mf)
               + (q == 0 ?  0.00739 :  0.00734) * e * sin(ma - sa)
               - (q == 0 ?  0.00514 :  0.00515) * e * sin(ma + sa)
               + (q == 0 ?  0.00208 :  0.00209) * e * e * sin(2 * sa)
               - 0.00111 * sin(ma - 2 * mf)
               - 0.00057 * sin(ma + 2 * mf)
               + 0.00056 * e * sin(2 * ma + sa)
               - 0.00042 * sin(3 * ma)
               + 0.00042 * e * sin(sa + 2 * mf)
               + 0.00038 * e * sin(sa - 2 * mf)
               - 0.00024 * e * sin(2 * ma - sa)
               - 0.00017 * sin(om);
        } else {
            cs = -0.62801 * sin(ma)
               + 0.17172 * e * sin(sa)
               - 0.01183 * e * sin(ma + sa)
               + 0.00862 * sin(2 * ma)
               + 0.00804 * sin(2 * mf)
               + 0.00454 * e * sin(ma - sa)
               + 0.00204 * e * e * sin(2 * sa)
               - 0.00180 * sin(ma - 2 * mf)
               - 0.00070 * sin(ma + 2 * mf)
               - 0.00040 * sin(3 * ma)
               - 0.00034 * e * sin(2 * ma - sa)
               + 0.00032 * e * sin(sa + 2 * mf)
               + 0.00032 * e * sin(sa - 2 * mf)
               - 0.00028 * e * e * sin(ma + 2 * sa)
               + 0.00027 * e * sin(2 * ma + sa)
               - 0.00017 * sin(om);
            jde += cs;
            double add = 0.00306 - 0.00038 * e * Math.cos(sa) + 0.00026 * Math.cos(ma)
                    - 0.00002 * Math.cos(ma - sa) + 0.00002 * Math.cos(ma + sa)
                    + 0.00002 * Math.cos(2 * mf);
            // add is added for the first quarter and subtracted for the last quarter.
            jde += q == 1 ? add : -add;
            // Subtracting 2440587.5 and multiplying by 86400000 converts a Julian day count to
            // milliseconds since the Unix epoch.
            return Math.round((jde - 2440587.5) * 86400000.0) - 69000L;
        }
        // Only new and full moons reach this point; quarters have already returned above.
        jde += cs;
        return Math.round((jde - 2440587.5) * 86400000.0) - 69000L;
    }

}
