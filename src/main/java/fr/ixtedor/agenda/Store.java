/*
 * Caches calendars, events and occurrences from list_events in one shared instance, used by
 * screens, widgets and the background sync. refresh fetches a full response, applies it, and
 * writes it to agenda.json. When refresh fails, loadLocal serves that file, but only if nothing is
 * loaded yet. ensureMonth widens the window by fetching one month range and merging it in. Queries
 * walk occs under the monitor and rely on its order by start. apply also passes the same response
 * to Paper and Shifts.
 */
package fr.ixtedor.agenda;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Le cache des événements, en mémoire et recopié dans un fichier
 * pour survivre à l'arrêt du processus.
 */
final class Store {

    /**
     * The single instance that UI threads and SyncJobService share; mutations and most queries
     * lock on it.
     */
    static final Store I = new Store();

    private static File file(Context ctx) {
        return new File(ctx.getFilesDir(), "agenda.json");
    }

    /**
     * Writes agenda.tmp first, then renames it over agenda.json, so a crash mid-write leaves the
     * previous cache file whole.
     */
    private static void save(Context ctx, JSONObject res) {
        try {
            File tmp = new File(ctx.getFilesDir(), "agenda.tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(res.toString().getBytes(StandardCharsets.UTF_8));
            }
            tmp.renameTo(file(ctx));
        } catch (Exception e) {
            // Échec d'écriture : l'état reste en mémoire.
        }
    }

    /**
     * A missing file, a read error or invalid JSON all give null. The loop is needed because read
     * may return fewer bytes than asked, and it stops early at end of file.
     */
    private static JSONObject read(Context ctx) {
        File f = file(ctx);
        if (!f.isFile()) return null;
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] buf = new byte[(int) f.length()];
            int n = 0;
            while (n < buf.length) {
                int r = fis.read(buf, n, buf.length - n);
                if (r < 0) break;
                n += r;
            }
            return new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /* ---- état en mémoire ---- */

    List<Model.Cal> calendars = new ArrayList<>();
    /**
     * The events map is final and refilled in place, while calendars and occs are replaced by new
     * lists.
     */
    final Map<Long, Model.Event> events = new HashMap<>();
    List<Model.Occ> occs = new ArrayList<>();
    /** Fenêtre chargée, bornes "AAAA-MM-JJ". */
    String from = "", to = "";
    /** Le jour courant selon la réponse du serveur. */
    String today = "";
    /** Vrai si la fenêtre a été tronquée côté serveur. */
    boolean truncated;
    /** Horodatage du cache fichier chargé, millisecondes. */
    long savedAt;
    /** Vrai si on sert le cache local après un échec de synchro. */
    boolean offline;
    /**
     * loaded tells loadLocal and loadCache not to overwrite memory, and lets ensureMonth run.
     */
    boolean loaded;
    /** Nombre d'effacements (clear) : une réponse demandée avant le dernier est jetée. */
    private volatile int clears;

    private Store() {
    }

    /** Plages déjà ajoutées par ensureMonth. */
    private final Set<String> extraMonths = new HashSet<>();

    synchronized void apply(JSONObject res) {
        List<Model.Cal> cals = new ArrayList<>();
        JSONArray ca = res.optJSONArray("calendars");
        if (ca != null) {
            // Every element of the array goes to Model.Cal.parse.
            for (int i = 0; i < ca.length(); i++) cals.add(Model.Cal.parse(ca.optJSONObject(i)));
        }
        // On construit les nouvelles structures avant de basculer sur
        // elles : la synchro en tâche de fond ne doit jamais exposer
        // la liste vide de son effacement au rendu en cours.
        Map<Long, Model.Event> events = parseEvents(res);
        // Occurrences are built against the new events map, not the one still held.
        List<Model.Occ> occs = parseOccs(res, events);
        calendars = cals;
        this.events.clear();
        this.events.putAll(events);
        this.occs = occs;
        from = res.optString("from", "");
        to = res.optString("to", "");
        // Without a server value, today falls back to the device's current day.
        today = res.optString("today", Ui.isoDay(System.currentTimeMillis()));
        truncated = res.optBoolean("truncated", false);
        // A full response replaces the window, so earlier extra months must be fetched again.
        extraMonths.clear();
        loaded = true;
        // Paper and Shifts each read their own part of the same response.
        Paper.apply(res);
        Shifts.apply(res);
    }

    /**
     * Events with a duplicate id keep the last one parsed.
     */
    private static Map<Long, Model.Event> parseEvents(JSONObject res) {
        Map<Long, Model.Event> events = new HashMap<>();
        JSONArray ev = res.optJSONArray("events");
        if (ev != null) {
            for (int i = 0; i < ev.length(); i++) {
                Model.Event e = Model.Event.parse(ev.optJSONObject(i));
                events.put(e.id, e);
            }
        }
        return events;
    }

    /**
     * Occurrences whose event id is not in the given map are dropped; ensureMonth passes the
     * merged map so they can point to events already held.
     */
    private static List<Model.Occ> parseOccs(JSONObject res, Map<Long, Model.Event> events) {
        List<Model.Occ> occs = new ArrayList<>();
        JSONArray oc = res.optJSONArray("occurrences");
        if (oc != null) {
            for (int i = 0; i < oc.length(); i++) {
                JSONObject o = oc.optJSONObject(i);
                Model.Event e = events.get(o.optLong("id"));
                if (e == null) continue;
                occs.add(Model.Occ.make(e, o.optString("start"), o.optString("end")));
            }
        }
        return occs;
    }

    /**
     * Synchro complète. Renvoie le message d'erreur de l'API, sinon
     * null ; en cas d'échec, le cache local est servi.
     */
    String refresh(Context ctx) {
        Prefs p = new Prefs(ctx);
        // Without a token no request is made and null is returned.
        if (!p.hasToken()) {
            return null;
        }
        try {
            int asked = clears;
            JSONObject res = new Api(p).get("list_events");
            synchronized (this) {
                // Déconnexion pendant la requête : la réponse de l'ancien compte est jetée.
                if (clears != asked) return null;
                apply(res);
                // The timestamp is added after apply and saved with the file; loadLocal and
                // loadCache read it back as savedAt. The file is written under the lock, so a
                // logout cannot delete it before this write.
                res.put("_saved", System.currentTimeMillis());
                save(ctx, res);
            }
            offline = false;
            p.setLastSync(System.currentTimeMillis());
            p.setLastSyncError("");
            // Reminders and widgets are redone only after a successful sync.
            Reminders.schedule(ctx);
            AgendaWidget.updateAll(ctx);
            return null;
        } catch (Api.ApiException e) {
            // On sert le cache local s'il existe.
            loadLocal(ctx);
            p.setLastSyncError(e.getMessage());
            return e.getMessage();
        } catch (Exception e) {
            // Other failures, such as no network, record the offline string but return null, so
            // callers see no API error.
            loadLocal(ctx);
            p.setLastSyncError(S.t(R.string.s_hors_connexion_2));
            return null;
        }
    }

    /**
     * Charge le mois (plus une semaine de part et d'autre) s'il sort
     * de la fenêtre déjà chargée. Renvoie vrai si la plage a été
     * ajoutée, faux si rien n'était à faire ou en cas d'échec.
     */
    boolean ensureMonth(Context ctx, long anyDayOfMonth) {
        // The range runs from 7 days before the 1st of the month to 7 days after the 1st of the
        // next month. For a 30-day month that spans 30 + 14 = 44 days.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(anyDayOfMonth);
        c.set(Calendar.DAY_OF_MONTH, 1);
        String from = Ui.isoDay(Ui.addDays(Ui.startOfDay(c.getTimeInMillis()), -7));
        c.add(Calendar.MONTH, 1);
        String to = Ui.isoDay(Ui.addDays(Ui.startOfDay(c.getTimeInMillis()), 7));
        // The two ISO strings joined form the extraMonths key.
        String key = from + to;
        int asked;
        synchronized (this) {
            asked = clears;
            // Nothing is fetched if nothing is loaded, if the window is unknown, if the range lies
            // inside the loaded window, or if the range was already added. ISO day strings compare
            // like dates.
            if (!loaded || this.from.isEmpty()
                    || (from.compareTo(this.from) >= 0 && to.compareTo(this.to) <= 0)
                    || extraMonths.contains(key)) {
                return false;
            }
        }
        try {
            // The lock is released during the request so queries are not blocked on the network.
            JSONObject res = new Api(new Prefs(ctx)).query("list_events",
                    "from=" + from + "&to=" + to);
            Map<Long, Model.Event> events = parseEvents(res);
            synchronized (this) {
                // Déconnexion pendant la requête : rien de l'ancien compte ne revient.
                if (clears != asked) return false;
                // Events already held are kept; only new ids are added.
                for (Map.Entry<Long, Model.Event> e : events.entrySet()) {
                    if (!this.events.containsKey(e.getKey())) {
                        this.events.put(e.getKey(), e.getValue());
                    }
                }
                // Occurrences already in occs are skipped by their key. The merged list is sorted
                // by start, then event id, because between relies on that order to stop early.
                List<Model.Occ> extra = parseOccs(res, this.events);
                Set<String> seen = new HashSet<>();
                for (Model.Occ o : occs) seen.add(o.key());
                for (Model.Occ o : extra) {
                    if (seen.add(o.key())) occs.add(o);
                }
                occs.sort((a, b) -> a.start != b.start ? Long.compare(a.start, b.start)
                        : Long.compare(a.ev.id, b.ev.id));
                extraMonths.add(key);
                // Les postes de la plage s'ajoutent à l'existant.
                Shifts.merge(res);
                return true;
            }
        } catch (Exception e) {
            // A network or parse failure returns false, and extraMonths is left without the key so
            // a later call can try again.
            return false;
        }
    }

    private void loadLocal(Context ctx) {
        // offline is set even when memory is already loaded. The file is read only when nothing is
        // loaded, so older cache data never replaces fresher memory.
        offline = true;
        if (loaded) return;
        JSONObject res = read(ctx);
        if (res == null) return;
        savedAt = res.optLong("_saved", 0);
        apply(res);
    }

    /** Charge le cache fichier si rien n'est encore en mémoire, sans le réécrire. */
    void loadCache(Context ctx) {
        // Same as loadLocal, but offline is left as it is.
        if (loaded) return;
        JSONObject res = read(ctx);
        if (res == null) return;
        savedAt = res.optLong("_saved", 0);
        apply(res);
    }

    /** Déconnexion : jamais d'événement d'un autre compte en mémoire. */
    void clear(Context ctx) {
        synchronized (this) {
            clears++;
            calendars = new ArrayList<>();
            events.clear();
            occs = new ArrayList<>();
            from = to = "";
            loaded = false;
            extraMonths.clear();
            // An empty response resets both: Shifts drops all members and clears afterDate.
            Paper.apply(new JSONObject());
            Shifts.apply(new JSONObject());
        }
        // The cache file is deleted after the lock is released.
        file(ctx).delete();
    }

    /* ---- requêtes de vue ---- */

    synchronized Model.Cal calendar(long id) {
        // A linear search; an unknown id gives null.
        for (Model.Cal c : calendars) if (c.id == id) return c;
        return null;
    }

    static boolean shown(Prefs p, Model.Event e) {
        // Birthdays follow their own setting, events with calendar id 0 follow the shared-calendar
        // setting, and others follow their calendar's setting.
        if (e.birthday()) return p.showBirthdays();
        if (e.calendarId == 0) return p.showOtherShared();
        return p.calendarShown(e.calendarId);
    }

    /** Occurrences à chevauchement [from, to[, filtrées. */
    synchronized List<Model.Occ> between(Prefs p, long from, long to) {
        List<Model.Occ> out = new ArrayList<>();
        for (Model.Occ o : occs) {
            // occs is sorted by start, so the first start at or after to ends the scan. Ends are
            // not sorted, so an early end only skips that occurrence.
            if (o.start >= to) break;
            if (o.end < from) continue;
            // An occurrence ending exactly at from belongs to the range before it. A zero-length
            // one, where start equals end, is kept: an event ending at midnight is not shown on
            // the next day, but a point event at midnight is.
            if (o.end == from && o.end > o.start) continue;
            if (shown(p, o.ev)) out.add(o);
        }
        return out;
    }

    /** Occurrences du jour, journées entières d'abord. */
    List<Model.Occ> day(Prefs p, long day) {
        long s = Ui.startOfDay(day);
        long e = Ui.addDays(s, 1);
        List<Model.Occ> out = between(p, s, e);
        // All-day occurrences come first, then the others by start time.
        out.sort((a, b) -> a.ev.allDay != b.ev.allDay ? (a.ev.allDay ? -1 : 1)
                : Long.compare(a.start, b.start));
        return out;
    }

    /** Prochaines occurrences non terminées, au plus limit. */
    synchronized List<Model.Occ> upcoming(Prefs p, int limit) {
        long now = System.currentTimeMillis();
        long today = Ui.startOfDay(now);
        List<Model.Occ> out = new ArrayList<>();
        for (Model.Occ o : occs) {
            // All-day occurrences count as unfinished while they end after the start of today,
            // timed ones until now. The result follows occs order and stops at limit.
            boolean unfinished = o.ev.allDay ? o.end > today : o.end >= now;
            if (!unfinished || !shown(p, o.ev)) continue;
            out.add(o);
            if (out.size() >= limit) break;
        }
        return out;
    }

    /**
     * L'occurrence de l'événement eid qui commence à occId ; à défaut,
     * la première occurrence de cet événement, ou null.
     */
    synchronized Model.Occ find(long eid, String occId) {
        Model.Occ first = null;
        for (Model.Occ o : occs) {
            if (o.ev.id != eid) continue;
            // occId is matched against startStr; with a null occId the first occurrence of the
            // event is returned.
            if (occId != null && occId.equals(o.startStr)) return o;
            if (first == null) first = o;
        }
        return first;
    }
}
