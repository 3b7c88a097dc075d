/*
 * Serveur de remplacement (stand-in) du serveur d'agenda, qu'on ne peut pas avoir : pour les
 * lancements et les tests, il répond à API.md (contrat du serveur) à partir d'un état en mémoire, semé au
 * démarrage par seed.json (jours comptés depuis le jour du démarrage). HttpServer du JDK sur
 * 127.0.0.1, port choisi par le système ; JSON par org.json seul (pas de classe Android), pour
 * tourner aussi hors d'Android. Toute réponse est calculée depuis l'état, sous un seul verrou.
 *
 * Lancer : mvn -q test-compile exec:exec@server [-Dport=8765]
 */
package fr.ixtedor.agenda.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AgendaServer {

    static final String PATH = "/agenda/api_mobile_agenda.php";
    static final String SEED = "/fr/ixtedor/agenda/server/seed.json";
    static final String SEED_FILE = "stubs/fr/ixtedor/agenda/server/seed.json";
    /** Au-delà, les occurrences sont coupées et truncated vaut vrai. */
    static final int MAX_OCCS = 5000;
    static final DateTimeFormatter INSTANT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    static final Set<String> RECURRENCES = Set.of("none", "daily", "weekly", "monthly", "yearly");

    /** Échec d'une action : statut 4xx et message français. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static final class Cal {
        long id, owner; String name, color, visibility;
    }

    static final class Ev {
        long id, owner; Long calendarId; String type = "event", title, location = "", notes = "",
                visibility = "private", color, rec = "none";
        boolean allDay;
        LocalDate start, end, until;          // until : fin de la répétition, incluse
        LocalTime startTime, endTime;          // null pour une journée entière
        int interval = 1, monthDay, birthYear;
        List<Integer> days = new ArrayList<>();
        final Set<LocalDate> deleted = new TreeSet<>();
        /** Rappels propres à chaque membre (uid → minutes ou semaines). */
        final Map<Long, Integer> reminders = new HashMap<>(), birthdayReminders = new HashMap<>();

        LocalDateTime baseStart() { return allDay ? start.atStartOfDay() : start.atTime(startTime); }
        LocalDateTime baseEnd() { return allDay ? end.atTime(23, 59, 59) : end.atTime(endTime); }
        /** Début de la première occurrence (un hebdomadaire peut commencer après start). */
        LocalDateTime first() {
            List<LocalDate> d = series(this, start, start.plusYears(10), 1);
            LocalDate f = d.isEmpty() ? start : d.get(0);
            return allDay ? f.atStartOfDay() : f.atTime(startTime);
        }
        boolean birthday() { return "birthday".equals(type); }
    }

    static final class Member {
        long uid; String name, initials, color, fg; boolean on, editable;
        final Map<Long, JSONObject> types = new LinkedHashMap<>();
        final Map<LocalDate, Long> days = new TreeMap<>();
    }

    static final class Contact {
        long id, agendaId; int m, d; Integer y; String first, last;
    }

    // ---- état ----
    private final LocalDate base;               // jour du démarrage : origine des jours du semis
    private final long me;                       // uid du compte
    private final String accountName;
    private final List<String> shareOptions = new ArrayList<>();
    private LocalDate trialEnd;
    private final String seedCode;
    private final Set<String> codes = new HashSet<>();   // codes d'appairage encore valables
    private final Map<String, String> tokens = new HashMap<>(); // jeton → appareil
    private final Map<Long, String> people = new HashMap<>();
    private final Map<Long, Cal> calendars = new LinkedHashMap<>();
    private final Map<Long, Ev> events = new TreeMap<>();
    private final List<Member> members = new ArrayList<>();
    private final String block;
    private final JSONObject paper, paperDefaults, paperUi;
    private final Map<String, String> saints = new TreeMap<>();
    private final List<Contact> contacts = new ArrayList<>();
    private final Set<String> paperColors = new HashSet<>(), paperToggles = new HashSet<>();
    private long nextId;
    private final SecureRandom random = new SecureRandom();

    // ---- mise à jour proposée ----
    private final String appVersion, apkPath, apkSha;
    private final byte[] apk;

    private HttpServer http;
    private ExecutorService pool;

    AgendaServer(JSONObject seed, LocalDate today) throws JSONException, IOException {
        base = today;
        JSONObject a = seed.getJSONObject("account");
        me = a.getLong("uid");
        accountName = a.getString("name");
        JSONArray so = a.getJSONArray("share_options");
        for (int i = 0; i < so.length(); i++) shareOptions.add(so.getString(i));
        trialEnd = base.plusDays(a.optInt("trial_days", 30));
        JSONArray pc = a.getJSONArray("pairing_codes");
        for (int i = 0; i < pc.length(); i++) codes.add(norm(pc.getString(i)));
        seedCode = pc.getString(0);

        JSONArray pe = seed.getJSONArray("people");
        for (int i = 0; i < pe.length(); i++)
            people.put(pe.getJSONObject(i).getLong("uid"), pe.getJSONObject(i).getString("name"));

        JSONArray ca = seed.getJSONArray("calendars");
        for (int i = 0; i < ca.length(); i++) {
            JSONObject o = ca.getJSONObject(i);
            Cal c = new Cal();
            c.id = o.getLong("id"); c.owner = o.getLong("owner"); c.name = o.getString("name");
            c.color = o.getString("color"); c.visibility = o.getString("visibility");
            calendars.put(c.id, c);
        }

        JSONArray ev = seed.getJSONArray("events");
        for (int i = 0; i < ev.length(); i++) {
            JSONObject o = ev.getJSONObject(i);
            Ev e = new Ev();
            e.id = o.getLong("id");
            e.owner = o.optLong("owner", me);
            e.type = o.optString("type", "event");
            e.title = o.getString("title");
            e.calendarId = o.isNull("calendar_id") ? null : o.getLong("calendar_id");
            e.location = o.optString("location", "");
            e.notes = o.optString("notes", "");
            e.visibility = o.optString("visibility", "private");
            e.color = o.isNull("color") ? null : o.getString("color");
            e.start = base.plusDays(o.getInt("start_day"));
            e.end = base.plusDays(o.optInt("end_day", o.getInt("start_day")));
            if (e.birthday()) {
                // Anniversaire : journée entière, chaque année depuis l'année de naissance.
                e.birthYear = o.optInt("birth_year", 0);
                e.start = e.end = e.start.withYear(e.birthYear > 0 ? e.birthYear : 2000);
                e.allDay = true; e.rec = "yearly";
            } else {
                e.allDay = o.optBoolean("all_day", false);
                if (!e.allDay) {
                    e.startTime = LocalTime.parse(o.getString("start_time"));
                    e.endTime = LocalTime.parse(o.optString("end_time", o.getString("start_time")));
                }
                e.rec = o.optString("recurrence_type", "none");
                JSONObject r = o.optJSONObject("recurrence");
                if (r != null) {
                    e.interval = Math.max(1, r.optInt("interval", 1));
                    e.monthDay = r.optInt("day", 0);
                    JSONArray d = r.optJSONArray("days");
                    for (int k = 0; d != null && k < d.length(); k++) e.days.add(d.getInt(k));
                    if (r.has("end_day")) e.until = base.plusDays(r.getInt("end_day"));
                }
                if ("weekly".equals(e.rec) && e.days.isEmpty()) e.days.add(e.start.getDayOfWeek().getValue());
            }
            if (o.has("reminder")) e.reminders.put(me, o.getInt("reminder"));
            if (o.has("birthday_reminder")) e.birthdayReminders.put(me, o.getInt("birthday_reminder"));
            events.put(e.id, e);
            nextId = Math.max(nextId, e.id);
        }
        nextId++;

        JSONObject sh = seed.getJSONObject("shifts");
        block = sh.optString("block", "date");
        JSONArray ms = sh.getJSONArray("members");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject o = ms.getJSONObject(i);
            Member m = new Member();
            m.uid = o.getLong("uid"); m.name = o.getString("name"); m.initials = o.getString("initials");
            m.color = o.getString("color"); m.fg = o.getString("fg");
            m.on = o.optBoolean("on", true); m.editable = o.optBoolean("editable", false);
            JSONArray ty = o.getJSONArray("types");
            for (int k = 0; k < ty.length(); k++) m.types.put(ty.getJSONObject(k).getLong("id"), ty.getJSONObject(k));
            JSONObject d = o.getJSONObject("days");
            for (Iterator<String> it = d.keys(); it.hasNext();) {
                String k = it.next();
                m.days.put(base.plusDays(Integer.parseInt(k)), d.getLong(k));
            }
            members.add(m);
        }

        paperDefaults = seed.getJSONObject("paper_defaults");
        paper = new JSONObject(seed.getJSONObject("paper").toString());
        paperUi = seed.getJSONObject("paper_ui");
        // Seules les clés de paper_ui (couleurs des champs, interrupteurs) sont enregistrées.
        JSONArray f = paperUi.getJSONArray("fields");
        for (int i = 0; i < f.length(); i++) paperColors.add(f.getJSONObject(i).getString("key"));
        JSONArray t = paperUi.getJSONArray("toggles");
        for (int i = 0; i < t.length(); i++) paperToggles.add(t.getJSONObject(i).getString("key"));

        JSONObject sa = seed.getJSONObject("saints");
        JSONObject fixed = sa.getJSONObject("fixed"), days = sa.getJSONObject("days");
        for (Iterator<String> it = fixed.keys(); it.hasNext();) { String k = it.next(); saints.put(k, fixed.getString(k)); }
        for (Iterator<String> it = days.keys(); it.hasNext();) {
            String k = it.next();
            saints.put(base.plusDays(Integer.parseInt(k)).toString().substring(5), days.getString(k));
        }

        JSONArray cb = seed.getJSONArray("contact_birthdays");
        for (int i = 0; i < cb.length(); i++) {
            JSONObject o = cb.getJSONObject(i);
            Contact c = new Contact();
            c.id = o.getLong("id"); c.agendaId = o.optLong("agenda_id", 0);
            c.first = o.optString("first", ""); c.last = o.optString("last", "");
            Ev e = events.get(c.agendaId);
            if (e != null && !o.has("m")) {
                // Rattaché à un anniversaire de l'agenda : même jour, même année de naissance.
                c.m = e.start.getMonthValue(); c.d = e.start.getDayOfMonth();
                c.y = e.birthYear > 0 ? e.birthYear : null;
            } else {
                c.m = o.getInt("m"); c.d = o.getInt("d");
                c.y = o.isNull("y") ? null : o.getInt("y");
            }
            contacts.add(c);
        }

        appVersion = seed.getJSONObject("app").getString("version");
        apkPath = "/agenda/apk/ixtedor-agenda-" + appVersion + ".apk";
        apk = makeApk(appVersion);
        apkSha = sha256(apk);
    }

    // ---- API publique (tests, lancement) ----

    /** Charge le semis, démarre sur un port libre de 127.0.0.1. */
    public static AgendaServer start() { return start(0); }

    static AgendaServer start(int port) {
        try {
            AgendaServer s = new AgendaServer(new JSONObject(readSeed()), LocalDate.now());
            s.listen(port);
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Serveur de remplacement : démarrage impossible", e);
        }
    }

    /** "http://127.0.0.1:PORT", sans chemin. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Le code d'appairage du semis (valable une fois). */
    public synchronized String pairingCode() { return seedCode; }

    /** Un nouveau code d'appairage, comme le site en fait un (pour appairer encore). */
    public synchronized String newPairingCode() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(i == 4 ? "-" : "").append(abc.charAt(random.nextInt(abc.length())));
        codes.add(norm(b.toString()));
        return b.toString();
    }

    /** Déplace la fin d'essai du compte (rien dans l'appli ne le peut). */
    public synchronized void setTrialEnd(LocalDate end) { trialEnd = end; }

    public static void main(String[] args) throws InterruptedException {
        AgendaServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Serveur d'agenda de remplacement : " + s.url());
        System.out.println("Code d'appairage : " + s.pairingCode());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "agenda-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            if (path.equals(apkPath) && "GET".equals(x.getRequestMethod())) {
                x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                x.sendResponseHeaders(200, apk.length);
                x.getResponseBody().write(apk);
                return;
            }
            int code = 200;
            JSONObject out;
            try {
                if (!path.equals(PATH)) throw new Fail(404, "Adresse inconnue.");
                Map<String, String> q = query(x.getRequestURI().getRawQuery());
                byte[] body = x.getRequestBody().readAllBytes();
                synchronized (this) {
                    out = answer(q.getOrDefault("action", ""), x.getRequestMethod(),
                            x.getRequestHeaders().getFirst("Authorization"), q, body);
                }
            } catch (Fail f) {
                code = f.code;
                out = failure(f);
            } catch (Exception e) {
                code = 500;
                out = new JSONObject().put("success", false).put("message", "Erreur interne du serveur.");
            }
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(code, bytes.length);
            x.getResponseBody().write(bytes);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject failure(Fail f) throws JSONException {
        JSONObject o = new JSONObject().put("success", false).put("message", f.getMessage());
        if (f instanceof Refused) o.put("trial", ((Refused) f).trial);
        return o;
    }

    /** Échec d'une action authentifiée : la réponse porte aussi l'état de l'essai. */
    static final class Refused extends Fail {
        private static final long serialVersionUID = 1L;
        final JSONObject trial;
        Refused(int code, String message, JSONObject trial) { super(code, message); this.trial = trial; }
    }

    private JSONObject answer(String action, String method, String auth, Map<String, String> q, byte[] raw)
            throws JSONException {
        boolean post;
        switch (action) {
            case "ping": case "version": case "list_events": post = false; break;
            case "pair": case "save_event": case "delete_event": case "set_reminder": case "shift_set":
            case "paper_save": post = true; break;
            default: throw new Fail(400, "Action inconnue : " + action);
        }
        if (post && !"POST".equals(method)) throw new Fail(405, "Méthode non autorisée : POST attendu.");
        JSONObject body = post ? body(raw) : new JSONObject();
        if (action.equals("pair")) return pair(body);
        if (action.equals("version")) return ok().put("app", app());

        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (!tokens.containsKey(token)) throw new Fail(401, "Jeton absent ou inconnu : reliez de nouveau ce téléphone.");
        LocalDate today = LocalDate.now();
        if (today.isAfter(trialEnd))
            throw new Refused(402, "La période d'essai est terminée.", new JSONObject().put("expired", true));
        JSONObject trial = new JSONObject().put("days_left", ChronoUnit.DAYS.between(today, trialEnd));
        JSONObject out;
        try {
            switch (action) {
                case "ping": out = ok().put("user", accountName).put("share_options", new JSONArray(shareOptions))
                        .put("app", app()); break;
                case "list_events": out = listEvents(day(q.get("from"), today.minusDays(7)),
                        day(q.get("to"), today.plusDays(60)), today); break;
                case "save_event": out = saveEvent(body); break;
                case "delete_event": out = deleteEvent(body); break;
                case "set_reminder": out = setReminder(body); break;
                case "shift_set": out = shiftSet(body); break;
                default: out = paperSave(body); break;
            }
        } catch (Fail f) {
            throw new Refused(f.code, f.getMessage(), trial);
        }
        return out.put("trial", trial);
    }

    // ---- actions ----

    private JSONObject pair(JSONObject b) throws JSONException {
        String code = norm(str(b, "code"));
        if (!codes.remove(code)) throw new Fail(404, "Code d'appairage inconnu ou déjà utilisé.");
        byte[] r = new byte[24];
        random.nextBytes(r);
        String token = "pba_" + HexFormat.of().formatHex(r);
        String device = str(b, "device");
        tokens.put(token, device == null ? "" : device);
        return ok().put("token", token);
    }

    private JSONObject app() throws JSONException {
        return new JSONObject().put("version", appVersion).put("url", url() + apkPath).put("sha256", apkSha);
    }

    private JSONObject listEvents(LocalDate from, LocalDate to, LocalDate today) throws JSONException {
        if (from.isAfter(to)) throw new Fail(400, "Période invalide : « from » après « to ».");
        LocalDateTime lo = from.atStartOfDay(), hi = to.atTime(23, 59, 59);
        List<Object[]> occs = new ArrayList<>();       // {début, fin, événement}
        for (Ev e : events.values()) {
            if (!visible(e)) continue;
            for (LocalDateTime s : occurrences(e, lo, hi, MAX_OCCS + 1))
                occs.add(new Object[]{s, end(e, s), e});
        }
        occs.sort((a, b) -> {
            int c = ((LocalDateTime) a[0]).compareTo((LocalDateTime) b[0]);
            return c != 0 ? c : Long.compare(((Ev) a[2]).id, ((Ev) b[2]).id);
        });
        boolean truncated = occs.size() > MAX_OCCS;
        if (truncated) occs = occs.subList(0, MAX_OCCS);

        JSONArray oa = new JSONArray();
        Set<Long> used = new TreeSet<>();
        for (Object[] o : occs) {
            Ev e = (Ev) o[2];
            used.add(e.id);
            oa.put(new JSONObject().put("id", e.id).put("start", ((LocalDateTime) o[0]).format(INSTANT))
                    .put("end", ((LocalDateTime) o[1]).format(INSTANT)));
        }
        JSONArray ea = new JSONArray();
        for (long id : used) ea.put(event(events.get(id)));
        JSONArray ca = new JSONArray();
        for (Cal c : calendars.values()) {
            if (c.owner != me && "private".equals(c.visibility)) continue;
            ca.put(new JSONObject().put("id", c.id).put("name", c.name).put("color", c.color)
                    .put("visibility", c.visibility).put("mine", c.owner == me).put("owner_name", name(c.owner)));
        }
        JSONArray ma = new JSONArray();
        for (Member m : members) {
            JSONArray ty = new JSONArray();
            for (JSONObject t : m.types.values()) ty.put(t);
            JSONObject days = new JSONObject();
            for (Map.Entry<LocalDate, Long> d : m.days.entrySet())
                if (!d.getKey().isBefore(from) && !d.getKey().isAfter(to)) days.put(d.getKey().toString(), d.getValue());
            ma.put(new JSONObject().put("uid", m.uid).put("name", m.name).put("initials", m.initials)
                    .put("color", m.color).put("fg", m.fg).put("mine", m.uid == me).put("on", m.on)
                    .put("canEdit", m.editable).put("types", ty).put("days", days));
        }
        JSONArray cb = new JSONArray();
        for (Contact c : contacts)
            cb.put(new JSONObject().put("id", c.id).put("agenda_id", c.agendaId).put("m", c.m).put("d", c.d)
                    .put("y", c.y == null ? JSONObject.NULL : c.y).put("first", c.first).put("last", c.last));
        return ok().put("from", from.toString()).put("to", to.toString()).put("today", today.toString())
                .put("truncated", truncated).put("calendars", ca).put("events", ea).put("occurrences", oa)
                .put("shifts", new JSONObject().put("block", block).put("members", ma))
                .put("paper", new JSONObject(paper.toString()))
                .put("paper_defaults", paperDefaults).put("paper_ui", paperUi)
                .put("saints", new JSONObject(saints)).put("contact_birthdays", cb);
    }

    private JSONObject event(Ev e) throws JSONException {
        Cal c = e.calendarId == null ? null : calendars.get(e.calendarId);
        String color = c != null ? c.color : e.color != null ? e.color : e.birthday() ? "#ec4899" : "#64748b";
        JSONArray days = new JSONArray();
        for (int d : e.days) days.put(d);
        JSONObject rec = new JSONObject().put("interval", e.interval).put("days", days).put("day", e.monthDay)
                .put("end_date", e.until == null ? JSONObject.NULL : e.until.toString());
        return new JSONObject().put("id", e.id).put("type", e.type).put("title", e.title).put("all_day", e.allDay)
                .put("location", e.location).put("notes", e.notes)
                .put("calendar_id", c == null ? JSONObject.NULL : c.id)
                .put("calendar", c == null ? JSONObject.NULL : c.name).put("color", color)
                .put("visibility", e.visibility).put("mine", e.owner == me).put("owner_name", name(e.owner))
                .put("recurrence_type", e.rec).put("recurrence", rec)
                .put("base_start", e.first().format(INSTANT)).put("base_end", end(e, e.first()).format(INSTANT))
                .put("reminder", orNull(e.reminders.get(me)))
                .put("birthday_reminder", orNull(e.birthday() ? e.birthdayReminders.get(me) : null))
                .put("birth_year", e.birthYear);
    }

    private JSONObject saveEvent(JSONObject b) throws JSONException {
        long id = b.optLong("id", 0);
        Ev old = null;
        if (id > 0) {
            old = events.get(id);
            if (old == null || !visible(old)) throw new Fail(404, "Rendez-vous introuvable.");
            if (old.owner != me) throw new Fail(403, "Ce rendez-vous ne vous appartient pas : modification impossible.");
        }
        String title = str(b, "title");
        if (title == null || title.trim().isEmpty()) throw new Fail(400, "Donnez un titre au rendez-vous.");
        Ev e = new Ev();
        e.id = old != null ? old.id : nextId++;
        e.owner = me;
        e.title = title.trim();
        e.allDay = bool(b, "all_day");
        e.start = day(str(b, "start_date"), null);
        if (e.start == null) throw new Fail(400, "Date de début manquante.");
        e.end = day(str(b, "end_date"), e.start);
        if (!e.allDay) {
            e.startTime = time(str(b, "start_time"), null);
            if (e.startTime == null) throw new Fail(400, "Heure de début manquante.");
            e.endTime = time(str(b, "end_time"), e.startTime);
        }
        if (e.baseEnd().isBefore(e.baseStart())) throw new Fail(400, "La fin du rendez-vous précède son début.");
        long cal = b.optLong("calendar_id", 0);
        if (cal <= 0) {
            Cal def = calendars.values().stream().filter(c -> c.owner == me).findFirst().orElse(null);
            e.calendarId = def == null ? null : def.id;
        } else {
            Cal c = calendars.get(cal);
            if (c == null) throw new Fail(400, "Calendrier inconnu.");
            if (c.owner != me) throw new Fail(403, "Ce calendrier ne vous appartient pas.");
            e.calendarId = c.id;
        }
        String vis = str(b, "visibility");
        e.visibility = vis == null || vis.isEmpty() ? "private" : vis;
        if (!shareOptions.contains(e.visibility)) throw new Fail(400, "Partage non proposé : " + e.visibility + ".");
        e.location = orEmpty(str(b, "location"));
        e.notes = orEmpty(str(b, "notes"));
        String rec = str(b, "recurrence_type");
        e.rec = rec == null || rec.isEmpty() ? "none" : rec;
        if (!RECURRENCES.contains(e.rec)) throw new Fail(400, "Répétition inconnue : " + e.rec + ".");
        JSONObject r = b.optJSONObject("recurrence");
        if (r != null && !e.rec.equals("none")) {
            e.interval = Math.max(1, r.optInt("interval", 1));
            e.monthDay = r.optInt("day", 0);
            if (e.monthDay < 0 || e.monthDay > 31) throw new Fail(400, "Jour du mois invalide.");
            JSONArray d = r.optJSONArray("days");
            for (int i = 0; d != null && i < d.length(); i++) {
                int w = d.optInt(i, 0);
                if (w < 1 || w > 7) throw new Fail(400, "Jour de la semaine invalide (1 à 7).");
                if (!e.days.contains(w)) e.days.add(w);
            }
            e.until = day(str(r, "end_date"), null);
            if (e.until != null && e.until.isBefore(e.start)) throw new Fail(400, "La répétition finit avant le début.");
        }
        if (e.rec.equals("weekly") && e.days.isEmpty()) e.days.add(e.start.getDayOfWeek().getValue());
        e.days.sort(null);
        if (old != null) {
            // Remplacement : l'anniversaire le reste, les jours ôtés et les rappels des autres sont gardés.
            e.type = old.type;
            if (e.birthday()) { e.allDay = true; e.startTime = e.endTime = null; e.end = e.start; e.rec = "yearly"; }
            e.birthYear = b.has("birth_year") ? b.optInt("birth_year", 0) : old.birthYear;
            e.color = old.color;
            e.deleted.addAll(old.deleted);
            e.reminders.putAll(old.reminders);
            e.birthdayReminders.putAll(old.birthdayReminders);
        }
        Integer rem = minutes(b, "reminder");
        if (rem == null) e.reminders.remove(me); else e.reminders.put(me, rem);
        events.put(e.id, e);
        return ok().put("id", e.id);
    }

    private JSONObject deleteEvent(JSONObject b) throws JSONException {
        Ev e = own(b.optLong("id", 0));
        LocalDate date = day(str(b, "date"), null);
        if (date != null && !e.rec.equals("none")) {
            // Un seul jour de la série : il doit en être un.
            LocalDateTime lo = date.atStartOfDay();
            boolean found = false;
            for (LocalDateTime s : occurrences(e, lo, date.atTime(23, 59, 59), 400))
                found |= s.toLocalDate().equals(date);
            if (!found) throw new Fail(400, "Ce rendez-vous n'a pas lieu le "
                    + date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + ".");
            e.deleted.add(date);
            return ok().put("id", e.id).put("date", date.toString());
        }
        events.remove(e.id);
        for (Contact c : contacts) if (c.agendaId == e.id) c.agendaId = 0;
        return ok().put("id", e.id);
    }

    private JSONObject setReminder(JSONObject b) throws JSONException {
        Ev e = events.get(b.optLong("id", 0));
        if (e == null || !visible(e)) throw new Fail(404, "Rendez-vous introuvable.");
        // Une clé absente vaut null (org.json d'Android ôte la clé d'un put(…, null)).
        Integer rem = minutes(b, "reminder"), weeks = minutes(b, "birthday_reminder");
        if (rem == null) e.reminders.remove(me); else e.reminders.put(me, rem);
        if (e.birthday()) {
            if (weeks == null) e.birthdayReminders.remove(me); else e.birthdayReminders.put(me, weeks);
        }
        return ok().put("id", e.id).put("reminder", orNull(e.reminders.get(me)))
                .put("birthday_reminder", orNull(e.birthday() ? e.birthdayReminders.get(me) : null));
    }

    private JSONObject shiftSet(JSONObject b) throws JSONException {
        long target = b.optLong("target", 0);
        Member m = members.stream().filter(x -> x.uid == target).findFirst().orElse(null);
        if (m == null) throw new Fail(404, "Membre inconnu.");
        if (!m.editable) throw new Fail(403, "Le planning de " + m.name + " n'est pas modifiable.");
        LocalDate d = day(str(b, "day"), null);
        if (d == null) throw new Fail(400, "Jour manquant.");
        long type = b.optLong("type", -1);
        if (type == 0) m.days.remove(d);
        else if (m.types.containsKey(type)) m.days.put(d, type);
        else throw new Fail(400, "Type de poste inconnu.");
        return ok();
    }

    private JSONObject paperSave(JSONObject b) throws JSONException {
        JSONObject p = b.optJSONObject("paper");
        if (p == null) throw new Fail(400, "Papeterie manquante.");
        JSONObject next = new JSONObject(paper.toString());
        for (Iterator<String> it = p.keys(); it.hasNext();) {
            String k = it.next();
            if (paperColors.contains(k)) {
                String v = p.isNull(k) ? "" : p.optString(k, "");
                if (!v.isEmpty() && !v.matches("#[0-9a-fA-F]{6}")) throw new Fail(400, "Couleur invalide pour « " + k + " ».");
                next.put(k, v);
            } else if (paperToggles.contains(k)) {
                next.put(k, bool(p, k) ? 1 : 0);
            }
        }
        for (Iterator<String> it = next.keys(); it.hasNext();) {
            String k = it.next();
            paper.put(k, next.get(k));
        }
        return ok().put("paper", new JSONObject(paper.toString()));
    }

    // ---- répétitions ----

    /** Débuts des occurrences de e qui chevauchent [lo, hi], dans l'ordre, au plus limit. */
    static List<LocalDateTime> occurrences(Ev e, LocalDateTime lo, LocalDateTime hi, int limit) {
        List<LocalDateTime> out = new ArrayList<>();
        // Une occurrence commencée avant lo peut encore le chevaucher : on remonte de sa durée.
        long span = ChronoUnit.DAYS.between(e.start, e.end) + 1;
        int most = limit + e.deleted.size() + (int) Math.min(span, 100000);
        for (LocalDate d : series(e, lo.toLocalDate().minusDays(span), hi.toLocalDate(), most)) {
            if (e.deleted.contains(d)) continue;
            LocalDateTime s = e.allDay ? d.atStartOfDay() : d.atTime(e.startTime);
            if (s.isAfter(hi) || end(e, s).isBefore(lo)) continue;
            out.add(s);
            if (out.size() >= limit) break;
        }
        return out;
    }

    static LocalDateTime end(Ev e, LocalDateTime s) {
        if (e.allDay) return s.toLocalDate().plusDays(ChronoUnit.DAYS.between(e.start, e.end)).atTime(23, 59, 59);
        return s.plus(Duration.between(e.baseStart(), e.baseEnd()));
    }

    /** Jours de début de la série dans [a, b] (et dans [start, until]). */
    static List<LocalDate> series(Ev e, LocalDate a, LocalDate b, int limit) {
        List<LocalDate> out = new ArrayList<>();
        if (a.isBefore(e.start)) a = e.start;
        if (e.until != null && e.until.isBefore(b)) b = e.until;
        if (a.isAfter(b)) return out;
        int n = e.interval;
        switch (e.rec) {
            case "daily":
                for (LocalDate d = e.start.plusDays(ChronoUnit.DAYS.between(e.start, a) / n * n);
                     !d.isAfter(b) && out.size() < limit; d = d.plusDays(n))
                    if (!d.isBefore(a)) out.add(d);
                break;
            case "weekly": {
                // Semaines comptées depuis le lundi de la semaine du début ; jours ISO 1 à 7.
                LocalDate w0 = e.start.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                List<Integer> days = new ArrayList<>(new TreeSet<>(e.days));
                for (LocalDate w = w0.plusWeeks(ChronoUnit.WEEKS.between(w0, a) / n * n);
                     !w.isAfter(b) && out.size() < limit; w = w.plusWeeks(n))
                    for (int dow : days) {
                        LocalDate d = w.plusDays(dow - 1);
                        if (!d.isBefore(a) && !d.isAfter(b) && out.size() < limit) out.add(d);
                    }
                break;
            }
            case "monthly": {
                // Jour du mois (0 = celui du début), ramené au dernier jour des mois plus courts.
                YearMonth m0 = YearMonth.from(e.start);
                int day = e.monthDay == 0 ? e.start.getDayOfMonth() : e.monthDay;
                for (YearMonth m = m0.plusMonths(ChronoUnit.MONTHS.between(m0, YearMonth.from(a)) / n * n);
                     !m.atDay(1).isAfter(b) && out.size() < limit; m = m.plusMonths(n)) {
                    LocalDate d = m.atDay(Math.min(day, m.lengthOfMonth()));
                    if (!d.isBefore(a) && !d.isAfter(b)) out.add(d);
                }
                break;
            }
            case "yearly":
                // Le 29 février tombe le 28 les années non bissextiles.
                for (int y = e.start.getYear() + (a.getYear() - e.start.getYear()) / n * n;
                     y <= b.getYear() && out.size() < limit; y += n) {
                    LocalDate d = e.start.withYear(y);
                    if (!d.isBefore(a) && !d.isAfter(b)) out.add(d);
                }
                break;
            default:
                if (!e.start.isBefore(a) && !e.start.isAfter(b)) out.add(e.start);
        }
        return out;
    }

    // ---- aides ----

    private boolean visible(Ev e) { return e.owner == me || !"private".equals(e.visibility); }

    private Ev own(long id) {
        Ev e = events.get(id);
        if (e == null || !visible(e)) throw new Fail(404, "Rendez-vous introuvable.");
        if (e.owner != me) throw new Fail(403, "Ce rendez-vous ne vous appartient pas : suppression impossible.");
        return e;
    }

    private String name(long uid) { return people.getOrDefault(uid, ""); }

    private static JSONObject ok() throws JSONException { return new JSONObject().put("success", true); }

    private static Object orNull(Object v) { return v == null ? JSONObject.NULL : v; }

    private static String orEmpty(String s) { return s == null ? "" : s; }

    private static String norm(String code) {
        return code == null ? "" : code.replaceAll("\\s", "").toUpperCase(java.util.Locale.ROOT);
    }

    /** Chaîne ou null (optString d'Android rend "null" pour JSONObject.NULL). */
    private static String str(JSONObject o, String k) { return o.isNull(k) ? null : o.optString(k); }

    private static boolean bool(JSONObject o, String k) {
        Object v = o.opt(k);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return v != null && ("true".equals(v.toString()) || "1".equals(v.toString()));
    }

    /** Entier positif ou nul, null si absent ou null. */
    private static Integer minutes(JSONObject o, String k) {
        if (o.isNull(k)) return null;
        Object v = o.opt(k);
        try {
            int n = v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
            if (n < 0) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException ex) {
            throw new Fail(400, "Valeur invalide pour « " + k + " ».");
        }
    }

    private static LocalDate day(String s, LocalDate fallback) {
        if (s == null || s.isEmpty()) return fallback;
        try { return LocalDate.parse(s); }
        catch (RuntimeException e) { throw new Fail(400, "Date invalide : " + s + " (AAAA-MM-JJ attendu)."); }
    }

    private static LocalTime time(String s, LocalTime fallback) {
        if (s == null || s.isEmpty()) return fallback;
        try { return LocalTime.parse(s.length() > 5 ? s.substring(0, 5) : s, HM); }
        catch (RuntimeException e) { throw new Fail(400, "Heure invalide : " + s + " (HH:MM attendu)."); }
    }

    private static JSONObject body(byte[] raw) {
        String s = new String(raw, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new JSONObject();
        try { return new JSONObject(s); }
        catch (JSONException e) { throw new Fail(400, "Requête invalide : JSON attendu."); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String readSeed() throws IOException {
        try (InputStream in = AgendaServer.class.getResourceAsStream(SEED)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8);
    }

    /** Un petit APK factice (un zip valide), identique d'un démarrage à l'autre. */
    private static byte[] makeApk(String version) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            String manifest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest package=\"fr.ixtedor.agenda\""
                    + " android:versionName=\"" + version + "\"/>\n";
            byte[] dex = new byte[112];
            System.arraycopy("dex\n035\0".getBytes(StandardCharsets.ISO_8859_1), 0, dex, 0, 8);
            for (Object[] f : new Object[][]{{"AndroidManifest.xml", manifest.getBytes(StandardCharsets.UTF_8)},
                    {"classes.dex", dex}}) {
                ZipEntry entry = new ZipEntry((String) f[0]);
                entry.setTime(1704067200000L);
                z.putNextEntry(entry);
                z.write((byte[]) f[1]);
                z.closeEntry();
            }
        }
        return bo.toByteArray();
    }

    private static String sha256(byte[] bytes) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
