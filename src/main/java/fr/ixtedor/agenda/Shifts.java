/*
 * Holds the shift schedule taken from list_events responses: members, each with their shift types
 * by id and a map from ISO day to type id. apply replaces the whole list from a full response;
 * Store.ensureMonth calls merge to fold in a partial one. The list is swapped as a whole and never
 * edited in place, so a reader holding members() keeps a consistent list. columns() derives the
 * visible columns from the current list on each call.
 */
package fr.ixtedor.agenda;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Les plannings de postes : une liste de membres, chaque membre
 * portant ses types de postes et une carte date->poste.
 */
final class Shifts {

    /** Nombre maximal de colonnes affichées. */
    static final int MAX_COLUMNS = 4;

    /** Un type de poste. */
    static final class Type {
        /**
         * code is the short text in badges; label is used in descriptions, cards and the picker.
         */
        String code;
        String label;
        int color;
        int fg;
    }

    /** Une colonne de la grille : qui, et quels postes. */
    static final class Member {
        /**
         * uid matches members across responses in merge and is the target sent with shift_set.
         */
        long uid;
        String name;
        String initials;
        int color;
        int fg;
        boolean mine;
        /**
         * on puts a member among the columns, within MAX_COLUMNS; canEdit gates the picker in
         * ShiftViews.choose.
         */
        boolean on;
        boolean canEdit;
        /** Les types de postes, par identifiant. */
        final Map<Long, Type> types = new LinkedHashMap<>();
        /** "AAAA-MM-JJ" -> identifiant du type assigné. */
        final Map<String, Long> days = new ConcurrentHashMap<>();

        /**
         * Two lookups: ISO day to type id, then id to Type. It returns null when the day has no
         * entry or the id is not among this member's types.
         */
        Type at(long day) {
            Long id = days.get(Ui.isoDay(day));
            return id == null ? null : types.get(id);
        }
    }

    /**
     * Volatile so threads see each swapped list; writers build a new list and assign it once.
     */
    private static volatile List<Member> members = new ArrayList<>();

    /** Vrai quand le serveur indique un blocage par date (block = "date"). */
    static volatile boolean afterDate;

    private Shifts() {
    }

    /** Tous les membres, tels que chargés. */
    static List<Member> members() {
        return members;
    }

    /** Les membres affichés, bornés à MAX_COLUMNS. */
    static List<Member> columns() {
        // Keeps the first MAX_COLUMNS members with on set, in list order. For members A on, B off,
        // and C, D, E, F on, the columns are A, C, D, E.
        List<Member> cols = new ArrayList<>();
        for (Member m : members) {
            if (m.on && cols.size() < MAX_COLUMNS) {
                cols.add(m);
            }
        }
        return cols;
    }

    /** Le `shifts` d'une réponse de list_events. */
    static void apply(JSONObject res) {
        // A response with no shifts object gives afterDate false and, through parse, an empty
        // member list.
        JSONObject s = res.optJSONObject("shifts");
        afterDate = s != null && "date".equals(s.optString("block"));
        members = parse(s);
    }

    /**
     * Le `shifts` d'une réponse partielle de list_events, fusionné à
     * l'existant par membre : les jours déjà connus sont conservés.
     */
    static synchronized void merge(JSONObject res) {
        // Parsed members replace the held ones with the same uid. The held days are copied over
        // them, so for a day present in both, the value already known wins. on is the OR of both;
        // name, types and canEdit come from the new response.
        List<Member> parsed = parse(res.optJSONObject("shifts"));
        // Works on a copy so readers keep the old list until the single swap at the end.
        List<Member> merged = new ArrayList<>(members);
        for (Member m : parsed) {
            boolean found = false;
            for (int i = 0; i < merged.size(); i++) {
                Member cur = merged.get(i);
                if (cur.uid != m.uid) {
                    continue;
                }
                m.days.putAll(cur.days);
                m.on = m.on || cur.on;
                merged.set(i, m);
                found = true;
                break;
            }
            // A uid not yet held is appended, so it comes after the existing columns.
            if (!found) {
                merged.add(m);
            }
        }
        members = merged;
    }

    /**
     * A null object, a missing members array, or a non-object entry gives fewer members or an
     * empty list, never an error.
     */
    private static List<Member> parse(JSONObject s) {
        List<Member> out = new ArrayList<>();
        JSONArray arr = (s == null) ? null : s.optJSONArray("members");
        if (arr == null) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) {
                continue;
            }
            Member m = new Member();
            // A missing uid reads as 0, and missing colours fall back to the defaults given to
            // Ui.color.
            m.uid = o.optLong("uid");
            m.name = o.optString("name");
            m.initials = o.optString("initials");
            m.color = Ui.color(o.optString("color"), 0xFF2563EB);
            m.fg = Ui.color(o.optString("fg"), 0xFFFFFFFF);
            m.mine = o.optBoolean("mine");
            m.on = o.optBoolean("on");
            m.canEdit = o.optBoolean("canEdit");
            JSONArray types = o.optJSONArray("types");
            if (types != null) {
                for (int t = 0; t < types.length(); t++) {
                    JSONObject to = types.optJSONObject(t);
                    if (to == null) {
                        continue;
                    }
                    Type ty = new Type();
                    ty.code = to.optString("code");
                    ty.label = to.optString("label");
                    ty.color = Ui.color(to.optString("color"), 0xFF64748B);
                    ty.fg = Ui.color(to.optString("fg"), 0xFFFFFFFF);
                    // Types are keyed by their id; with a duplicate id, the last one wins while
                    // keeping the first one's position in the picker.
                    m.types.put(to.optLong("id"), ty);
                }
            }
            JSONObject days = o.optJSONObject("days");
            if (days != null) {
                Iterator<String> keys = days.keys();
                while (keys.hasNext()) {
                    String day = keys.next();
                    // A day value that is not a number reads as 0.
                    m.days.put(day, days.optLong(day));
                }
            }
            out.add(m);
        }
        return out;
    }
}
