/*
 * HTTP client for a single JSON endpoint, where every call targets the configured base URL with an
 * action query parameter. open builds the connection with timeouts, JSON accept headers, language
 * and bearer token. query and get send GET, post streams a JSON body, and all of them end in read,
 * which drains the body, reports the response to Trial and returns the JSON only for a status
 * below 400 with success true, otherwise throwing ApiException.
 */
package fr.ixtedor.agenda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Api {

    public interface Cancel { boolean cancelled(); }
    /** Progression d'envoi : octets envoyés. */
    public interface Progress { void onBytes(long sent); }

    /** Erreur API typée : `body` contient le JSON d'erreur renvoyé par le serveur. */
    public static final class ApiException extends Exception {
        public final int code;
        /**
         * Null when the response had no parseable JSON object.
         */
        public final JSONObject body;
        ApiException(int code, String msg, JSONObject body) {
            super(msg); this.code = code; this.body = body;
        }
        /** Erreur définitive pour le fichier (trop gros, format refusé,
         *  contenu invalide) : renvoyer les mêmes octets ne réussira pas. */
        public boolean permanentForFile() {
            // 413, 415 and 422 are the HTTP codes for too large, unsupported media type and
            // unprocessable content; any other code returns false, so resending stays possible.
            return code == 413 || code == 415 || code == 422;
        }
    }

    private final String url;
    private final String token;

    /**
     * Takes the URL and token from Prefs.
     */
    public Api(Prefs p) { this(p.apiUrl(), p.token()); }
    public Api(String url, String token) { this.url = url; this.token = token; }

    private HttpURLConnection open(String method, String qs, int readTimeoutMs) throws IOException {
        // qs is appended verbatim, so callers must pass values already encoded, for instance
        // through enc.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "?" + qs).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(20000);
        // The read timeout is chosen per call: 45 s for GET, 300 s for POST.
        c.setReadTimeout(readTimeoutMs);
        c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Accept-Language", S.lang());
        c.setRequestProperty("User-Agent", "IxtedorAgenda-Android/1.27.0");
        // The header is left out when the token is null or empty.
        if (token != null && !token.isEmpty())
            c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    private JSONObject read(HttpURLConnection c) throws IOException, ApiException {
        int code = c.getResponseCode();
        // En cas d'erreur HTTP, le corps utile est dans getErrorStream().
        InputStream stream = code >= 400 ? c.getErrorStream() : c.getInputStream();
        // Stays empty when there is no stream, which then fails JSON parsing below.
        String body = "";
        if (stream != null) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int r;
            while ((r = stream.read(buf)) > 0) bo.write(buf, 0, r);
            stream.close();
            // The whole body is buffered first, then decoded as UTF-8 in one go.
            body = bo.toString("UTF-8");
        }
        c.disconnect();

        JSONObject json = null;
        // Any parse failure (empty body, HTML, a JSON array) leaves json null.
        try { json = new JSONObject(body); } catch (Exception ignore) { }
        // Trial sees every response, errors included, before the outcome is decided; the last
        // argument tells whether a token was sent.
        Trial.onResponse(code, json, token != null && !token.isEmpty());

        // Un 401 sans JSON d'erreur = refus par le serveur, pas un token
        // invalide → message dédié.
        if (code == 401 && json == null)
            throw new ApiException(401, S.t(R.string.s_acces_refuse_par_le_serveur), null);

        // Any other non-JSON response becomes an error whose message ends with the status code.
        if (json == null)
            throw new ApiException(code,
                    S.t(R.string.s_reponse_inattendue_du_serveur_http) + code + ")", null);
        // A 2xx without success true is an error too; the message comes from the server's
        // "message" field, else the generic HTTP text plus the code.
        if (code >= 400 || !json.optBoolean("success", false))
            throw new ApiException(code, json.optString("message",
                    S.t(R.string.s_erreur_http) + code), json);
        // Only successful responses are handed to S.warn.
        S.warn(json);
        return json;
    }

    /** Appel JSON générique GET sur `?action=<action>[&params]`. */
    public JSONObject query(String action, String params) throws IOException, ApiException {
        // query("x", "a=1") gives "action=x&a=1"; null or empty params give just "action=x".
        String qs = "action=" + action + (params == null || params.isEmpty() ? "" : "&" + params);
        return read(open("GET", qs, 45000));
    }

    public JSONObject get(String action) throws IOException, ApiException {
        return query(action, null);
    }

    /** POST JSON sur `?action=<action>`. */
    public JSONObject post(String action, JSONObject payload) throws IOException, ApiException {
        HttpURLConnection c = open("POST", "action=" + action, 300000);
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        c.setDoOutput(true);
        // Longueur fixe → pas de mise en mémoire tampon.
        c.setFixedLengthStreamingMode(bytes.length);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream os = c.getOutputStream();
        os.write(bytes);
        os.close();
        return read(c);
    }

    public static String enc(String v) {
        // Form encoding, so spaces become "+"; null and an encoding failure both yield an empty
        // string.
        try { return java.net.URLEncoder.encode(v == null ? "" : v, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    // ---- endpoints ----------------------------------------------------

    public JSONObject ping() throws IOException, ApiException {
        return get("ping");
    }

    /** Appairage : envoie le code et le nom de l'appareil. */
    public JSONObject pair(String code, String device) throws IOException, ApiException {
        JSONObject o = new JSONObject();
        // Exceptions from put are ignored, so a failed put sends the object without that field.
        try { o.put("code", code); o.put("device", device); } catch (Exception ignore) { }
        return post("pair", o);
    }

}
