/*
 * Wraps one private SharedPreferences file holding the app's settings: sharing mode, visible
 * calendars, birthday and reminder options, view choices and sync status, with each getter
 * supplying its default. The auth token is the only encrypted value. setToken encrypts it with an
 * AES-256-GCM key held in Android KeyStore and stores "iv:ciphertext" in Base64; token() decrypts
 * it and returns null on any failure. Setters use apply(), so writes happen asynchronously but are
 * seen by later reads in the same process.
 */
package fr.ixtedor.agenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stockage local : jeton dans les SharedPreferences chiffré avec une
 *  clé AES-GCM générée dans Android KeyStore ; réglages d'affichage et
 *  d'envoi. */
public final class Prefs {
    // mode de partage par défaut : "private", "couple" ou "foyer"
    public static final String SHARE_PRIVATE = "private";
    public static final String SHARE_COUPLE = "couple";
    public static final String SHARE_FOYER = "foyer";
    // vue ouverte au démarrage
    public static final int VIEW_PLANNING = 0, VIEW_MONTH = 1, VIEW_DAY = 2;
    /** Serveur de production. */
    public static final String HOST_PROD = "agenda.example";
    public static final String SERVER_URL = "https://" + HOST_PROD;
    private static final String KEY_ALIAS = "ixtedor_agenda_secret";

    private final SharedPreferences sp;

    /**
     * Uses the application context, so a Prefs instance built from an Activity does not keep that
     * Activity.
     */
    public Prefs(Context ctx) { sp = ctx.getApplicationContext().getSharedPreferences("ixtedor_agenda", Context.MODE_PRIVATE); }

    // ---------- Jeton ----------
    public String token() { return decrypt(sp.getString("token_enc", null)); }
    public void setToken(String token) { sp.edit().putString("token_enc", encrypt(token)).apply(); }
    /**
     * A token counts only if it decrypts and starts with "pba_"; any other value reads as absent.
     */
    public boolean hasToken() { String t = token(); return t != null && t.startsWith("pba_"); }
    /**
     * Also removes the stored account name, so logging out clears both.
     */
    public void forgetToken() { sp.edit().remove("token_enc").remove("account").apply(); }

    // ---------- Envois ----------
    public String share() { String s = sp.getString("share", SHARE_PRIVATE); return (SHARE_COUPLE.equals(s) || SHARE_FOYER.equals(s)) ? s : SHARE_PRIVATE; }

    public void setShare(String share) { sp.edit().putString("share", share).apply(); }
    public Set<String> shareOptions() {
        Set<String> all = new HashSet<>(); all.add(SHARE_PRIVATE);
        // Returns a copy, so callers can edit it without touching the stored set. With nothing
        // stored, the result is {"private"}.
        return new HashSet<>(sp.getStringSet("share_options", all));
    }
    public void setShareOptions(Set<String> options) {
        // Adds to the caller's own set before storing a copy of it.
        options.add(SHARE_PRIVATE); // "private" est toujours disponible
        sp.edit().putStringSet("share_options", new HashSet<>(options)).apply();
    }

    /** Nom du compte connecté (affichage). */
    public String accountName() { return sp.getString("account", ""); }
    public void setAccountName(String name) { sp.edit().putString("account", name).apply(); }

    // ---------- Calendriers affichés ----------
    public Set<String> hiddenCalendars() { return new HashSet<>(sp.getStringSet("hidden_calendars", new HashSet<>())); }
    public boolean calendarShown(long id) { return !hiddenCalendars().contains(String.valueOf(id)); }
    public void setCalendarShown(long id, boolean shown) {
        Set<String> hidden = hiddenCalendars();
        String key = String.valueOf(id);
        if (shown) hidden.remove(key); else hidden.add(key);
        // A repeated add or remove leaves the set unchanged, because it is a Set.
        sp.edit().putStringSet("hidden_calendars", hidden).apply();
    }

    /** Anniversaires inscrits au calendrier. */
    public boolean showBirthdays() { return sp.getBoolean("show_birthdays", true); }
    public void setShowBirthdays(boolean v) { sp.edit().putBoolean("show_birthdays", v).apply(); }
    public boolean showOtherShared() { return sp.getBoolean("show_other", true); }
    public void setShowOtherShared(boolean v) { sp.edit().putBoolean("show_other", v).apply(); }
    /** Calendrier par défaut pour créer un RDV. */
    public long defaultCalendar() { return sp.getLong("default_calendar", 0); }
    public void setDefaultCalendar(long id) { sp.edit().putLong("default_calendar", id).apply(); }

    // rappels locaux (RDV + anniversaires)
    /** Rappels activés globalement. */
    public boolean reminders() { return sp.getBoolean("reminders", true); }
    public void setReminders(boolean v) { sp.edit().putBoolean("reminders", v).apply(); }
    /** Délai par défaut d'un nouveau rappel, en minutes (15 = 15 min avant). */
    public int defaultReminder() { return sp.getInt("default_reminder", 15); }
    public void setDefaultReminder(int min) { sp.edit().putInt("default_reminder", min).apply(); }
    public boolean birthdayReminders() { return sp.getBoolean("birthday_reminders", true); }
    public void setBirthdayReminders(boolean v) { sp.edit().putBoolean("birthday_reminders", v).apply(); }
    /** Horodatage de la dernière vérification de rappels anniversaire. */
    public long lastReminderCheck() { return sp.getLong("reminder_check", 0); }
    public void setLastReminderCheck(long t) { sp.edit().putLong("reminder_check", t).apply(); }

    /** Défaut : activé. */
    public boolean monthColumns() { return sp.getBoolean("month_columns", true); }
    public void setMonthColumns(boolean v) { sp.edit().putBoolean("month_columns", v).apply(); }
    /** Défaut : activé. */
    public boolean fortnight() { return sp.getBoolean("fortnight", true); }
    public void setFortnight(boolean v) { sp.edit().putBoolean("fortnight", v).apply(); }
    /** Vue au démarrage : 0 Planning (défaut) · 1 Mois · 2 Jour. */
    public int startView() {
        int v = sp.getInt("start_view", VIEW_PLANNING);
        // A stored value outside 0..2 falls back to VIEW_PLANNING.
        return (v < VIEW_PLANNING || v > VIEW_DAY) ? VIEW_PLANNING : v;
    }
    public void setStartView(int v) { sp.edit().putInt("start_view", v).apply(); }

    // ---------- Synchronisation ----------
    public long lastSync() { return sp.getLong("last_sync", 0); }
    public void setLastSync(long ts) { sp.edit().putLong("last_sync", ts).apply(); }
    /** Dernier motif d'échec de synchronisation (vide = aucun). */
    public String lastSyncError() { return sp.getString("last_sync_error", ""); }
    /**
     * A null message is stored as empty, which lastSyncError() reads as no error.
     */
    public void setLastSyncError(String msg) { sp.edit().putString("last_sync_error", msg == null ? "" : msg).apply(); }

    /** Synchronisation de fond activée. */
    public boolean backgroundSync() { return sp.getBoolean("bg_sync", true); }
    public void setBackgroundSync(boolean enabled) { sp.edit().putBoolean("bg_sync", enabled).apply(); }

    // ---------- Chiffrement ----------
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before any lookup.
        ks.load(null);
        // The key is reused when the alias exists; otherwise it is generated once under the fixed
        // alias, so every Prefs instance shares it.
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM mode without padding, 256 bits, and the encrypt and decrypt
        // purposes only.
        gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return gen.generateKey();
    }
    private static String encrypt(String value) {
        // A null or empty token is stored as null instead of being encrypted.
        if (value == null || value.isEmpty()) return null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            // No IV is supplied at init, so the provider generates one; getIV reads it so it can
            // be stored and reused by decrypt.
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Stored as Base64(iv) + ":" + Base64(ciphertext with tag). Base64 never contains ':',
            // so decrypt can split on the first colon.
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
        } catch (Exception e) { return null; }
    }
    private static String decrypt(String stored) {
        // A value with no colon is rejected before any cryptography runs.
        if (stored == null || !stored.contains(":")) return null;
        try {
            String[] p = stored.split(":", 2);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The stored IV is used with a 128-bit tag length. Altered data, or data encrypted
            // with another key, makes doFinal throw, which ends in null.
            c.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    /** URL de l'API d'agenda. */
    public String apiUrl() {
        // The fixed API path is appended to SERVER_URL.
        return System.getProperty("ixtedor.server", SERVER_URL) + "/agenda/api_mobile_agenda.php";
    }
}
