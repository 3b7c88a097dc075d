/*
 * Exercises the rules behind linking and syncing, with no screen involved. Store's occurrence
 * queries run over a fixed set of events, and ensureMonth fetches months outside the loaded window
 * once. It also covers the defaults Model.Event.parse falls back to, the token rules in Prefs, and
 * how Api turns HTTP replies into ApiException messages. prefs and ctx come from AppTest. The
 * helpers ev, occ and day build the JSON and ISO day strings the payloads use. Days count from the
 * current clock, so results do not depend on the run date.
 */
package fr.ixtedor.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that link and sync rest on: Store, Model parsing, Prefs' token, Api's errors. */
public class SyncRulesTest extends AppTest {

    /**
     * Every event is placed in calendar 1, which storeQueries later hides to empty the upcoming
     * list.
     */
    private static JSONObject ev(long id, boolean allDay) throws Exception {
        return new JSONObject().put("id", id).put("title", "E" + id).put("all_day", allDay).put("calendar_id", 1);
    }

    /**
     * Occurrences point at events by id only; an id no event carries is dropped on apply, as
     * occurrence 9 shows below.
     */
    private static JSONObject occ(long id, String start, String end) throws Exception {
        return new JSONObject().put("id", id).put("start", start).put("end", end);
    }

    /**
     * ISO day of now plus offset days; a negative offset gives a past day.
     */
    private static String day(int offset) { return Ui.isoDay(Ui.addDays(System.currentTimeMillis(), offset)); }

    @Test
    public void storeQueries() throws Exception {
        String d = day(1), d2 = day(2);
        // The window runs from a week back to 60 days ahead. Event 2 has two occurrences: an
        // all-day one tomorrow and one from yesterday's midnight to today's midnight. Event 1 is
        // tomorrow from 10 to 11, event 3 is zero-length at midnight the day after, event 4 is
        // yesterday morning, and 9 is never sent as an event.
        Store.I.apply(new JSONObject().put("from", day(-7)).put("to", day(60))
                .put("events", new JSONArray().put(ev(1, false)).put(ev(2, true)).put(ev(3, false)).put(ev(4, false)))
                .put("occurrences", new JSONArray()
                        .put(occ(2, d + " 00:00:00", d + " 23:59:59"))
                        .put(occ(1, d + " 10:00:00", d + " 11:00:00"))
                        .put(occ(3, d2 + " 00:00:00", d2 + " 00:00:00"))
                        .put(occ(4, day(-1) + " 08:00:00", day(-1) + " 09:00:00"))
                        .put(occ(9, d + " 12:00:00", d + " 13:00:00"))
                        .put(occ(2, day(-1) + " 00:00:00", day(0) + " 00:00:00"))));
        // Six sent minus the orphan leaves five.
        assertEquals(5, Store.I.occs.size());   // l'occurrence d'un événement inconnu est écartée
        long dMs = Ui.parse(d), d2Ms = Ui.parse(d2);
        // Fin exactement au début de la plage : hors plage ; ponctuel à minuit : dedans.
        List<Model.Occ> late = Store.I.between(prefs, Ui.parse(d + " 11:00"), Ui.parse(d + " 12:00"));
        // Between 11:00 and 12:00 tomorrow, event 1 ends at 11:00 and is out, while all-day event
        // 2 spans the hour and is the one left.
        assertEquals(1, late.size());
        assertEquals(2, late.get(0).ev.id);
        // A one-millisecond range at midnight still catches event 3, whose start equals its end.
        assertEquals(3, Store.I.between(prefs, d2Ms, d2Ms + 1).get(0).ev.id);
        // Jour : journées entières d'abord.
        List<Model.Occ> day = Store.I.day(prefs, dMs);
        assertEquals(Arrays.asList(2L, 1L), Arrays.asList(day.get(0).ev.id, day.get(1).ev.id));
        // À venir : le passé est écarté (la journée d'hier finie à minuit aussi), la limite tenue.
        assertEquals(3, Store.I.upcoming(prefs, 10).size());
        assertEquals(1, Store.I.upcoming(prefs, 1).size());
        // Calendrier masqué : ses rendez-vous disparaissent.
        prefs.setCalendarShown(1, false);
        assertTrue(Store.I.upcoming(prefs, 10).isEmpty());
        // find : l'occurrence exacte, sinon la première, sinon rien.
        assertSame(Store.I.occs.get(1), Store.I.find(1, d + " 10:00:00"));
        // No start matches "autre", so find falls back to event 1's first occurrence.
        assertEquals(1, Store.I.find(1, "autre").ev.id);
        // An unknown id gives null, even with a null start.
        assertNull(Store.I.find(77, null));
    }

    @Test
    public void ensureMonthMergesOnceAndSkips() throws Exception {
        // 120 days ahead lies outside the window link() loads, while 20 days ahead lies inside it.
        long far = Ui.addDays(System.currentTimeMillis(), 120);
        assertFalse(Store.I.ensureMonth(ctx, far));              // rien de chargé
        link();
        assertFalse(Store.I.ensureMonth(ctx, System.currentTimeMillis() + 86400000L * 20)); // dans la fenêtre
        int before = Store.I.occs.size();
        // ensureMonth returns true only when it merged a new month. The merged list must stay
        // ordered by start, checked pairwise below, and a second call for the same month adds
        // nothing.
        assertTrue(Store.I.ensureMonth(ctx, far));
        assertTrue(Store.I.occs.size() > before);
        for (int i = 1; i < Store.I.occs.size(); i++)
            assertTrue(Store.I.occs.get(i - 1).start <= Store.I.occs.get(i).start);
        assertFalse(Store.I.ensureMonth(ctx, far));              // déjà ajouté
    }

    @Test
    public void modelParsingDefaults() throws Exception {
        // A null calendar_id, interval 0, a null end_date and a non-number in days read back as
        // calendar 0, interval 1, no end and a 0 day. A missing type reads as "event" and a
        // missing reminder as -1.
        Model.Event e = Model.Event.parse(new JSONObject().put("id", 5).put("calendar_id", JSONObject.NULL)
                .put("recurrence", new JSONObject().put("interval", 0).put("end_date", JSONObject.NULL)
                        .put("days", new JSONArray().put(2).put("x"))));
        assertEquals("event", e.type);
        assertEquals(0, e.calendarId);
        assertEquals(1, e.recInterval);
        assertNull(e.recEnd);
        assertEquals(Arrays.asList(2, 0), e.recDays);
        assertEquals(-1, e.reminder);
        assertFalse(e.recurring());
        // The end is earlier than the start, so make raises the end to the start and the
        // occurrence is zero-length.
        Model.Occ o = Model.Occ.make(e, "2026-03-02 10:00:00", "2026-03-02 09:00:00");
        assertEquals(o.start, o.end);
        Model.Event b = Model.Event.parse(new JSONObject().put("type", "birthday").put("title", "Léa").put("birth_year", 1986));
        // Born 1986 and seen in 2026, the title adds 40 and the s_ans suffix. In 1900, before the
        // birth year, no age is shown.
        assertEquals("🎂 Léa (40" + S.t(R.string.s_ans), Model.Occ.make(b, "2026-05-01 00:00:00", "2026-05-01 23:59:59").title());
        assertEquals("🎂 Léa", Model.Occ.make(b, "1900-05-01 00:00:00", "1900-05-01 23:59:59").title());
        Model.Event t = Model.Event.parse(new JSONObject().put("all_day", false));
        Model.Occ night = Model.Occ.make(t, "2026-03-02 22:00:00", "2026-03-03 02:00:00");
        // Shown on the day it ends, a 22:00 to 02:00 event gets "…" for the start that lies on the
        // previous day.
        assertEquals("… – 02:00", night.timeLabel(Ui.parse("2026-03-03")));
    }

    @Test
    public void tokenRules() {
        // Empty and short tokens are stored as given, but hasToken stays false. "pba_123456" with
        // an account name counts. forgetToken clears the token and the name. A raw string written
        // straight into token_enc, bypassing setToken, reads back as null.
        prefs.setToken("");
        assertFalse(prefs.hasToken());
        prefs.setToken("abcd");
        assertEquals("abcd", prefs.token());
        assertFalse(prefs.hasToken());
        prefs.setToken("pba_123456");
        prefs.setAccountName("Camille");
        assertTrue(prefs.hasToken());
        prefs.forgetToken();
        assertNull(prefs.token());
        assertEquals("", prefs.accountName());
        ctx.getSharedPreferences("ixtedor_agenda", 0).edit().putString("token_enc", "pas-chiffré").apply();
        assertNull(prefs.token());
    }

    @Test
    public void apiErrorMapping() throws Exception {
        // A loopback server on a free port picks its reply from the query string. "refus" gives
        // 401 with no body and "html" gives 500 with HTML. "nomsg" gives 200 with JSON that has
        // success false and no message, and anything else gives 200 with message "Non".
        HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        h.createContext("/", x -> {
            String a = x.getRequestURI().getQuery();
            int code = a.contains("refus") ? 401 : a.contains("html") ? 500 : 200;
            byte[] b = (a.contains("refus") ? "" : a.contains("html") ? "<html>"
                    : a.contains("nomsg") ? "{\"success\":false}" : "{\"success\":false,\"message\":\"Non\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which the empty 401 reply needs.
            x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        h.start();
        // Api puts the action in the query string, which is what the handler matches on.
        Api api = new Api("http://127.0.0.1:" + h.getAddress().getPort() + "/", "pba_x");
        try {
            // 401 maps to access refused whatever the body, and a non-JSON 500 maps to unexpected
            // reply with the status appended. A failed JSON reply maps to its message, or without
            // one to the generic HTTP error with status 200.
            assertEquals(S.t(R.string.s_acces_refuse_par_le_serveur), error(api, "refus"));
            assertEquals(S.t(R.string.s_reponse_inattendue_du_serveur_http) + "500)", error(api, "html"));
            assertEquals("Non", error(api, "msg"));
            assertEquals(S.t(R.string.s_erreur_http) + "200", error(api, "nomsg"));
        } finally {
            h.stop(0);
        }
    }

    /**
     * Returns the ApiException message of an action that must fail; fail() ends the test if the
     * call succeeds.
     */
    private static String error(Api api, String action) throws Exception {
        try {
            api.get(action);
            fail(action);
            return null;
        } catch (Api.ApiException e) {
            return e.getMessage();
        }
    }
}
