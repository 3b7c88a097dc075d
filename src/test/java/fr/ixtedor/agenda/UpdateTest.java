/*
 * Covers in-app updates driven by the server's "version" reply. It checks the main screen's update
 * bar and the unknown-sources permission round trip. It also checks the download with its SHA-256
 * check and the hand-off of a content URI to the package installer. Updates stores the advertised
 * version and decides whether it is newer and when to ask again. Installer downloads into
 * Installer.dir, and ApkProvider serves files from that folder. served() reads the app entry the
 * server advertises, so expected URL and checksum come from the same reply.
 */
package fr.ixtedor.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** App update (Updates, Installer, AutoUpdate, ApkProvider). */
public class UpdateTest extends AppTest {

    private JSONObject served() throws Exception {
        return new Api(prefs.apiUrl(), null).get("version").getJSONObject("app");
    }

    /**
     * Root view of the latest AlertDialog, where the permission prompt and download errors are
     * looked for.
     */
    private static View dialogView() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d.getWindow().getDecorView();
    }

    @Test
    public void updateBarDownloadsChecksAndHandsApkProviderUriToInstaller() throws Exception {
        // The permission is withheld at first so the tap goes through the settings detour.
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // Drops activities started during setup, so the next one read comes from the tap.
        shadowOf(main).clearNextStartedActivities();
        View root = main.getWindow().getDecorView();
        String bar = "Nouvelle version disponible : 1.28.0 · mettre à jour";
        assertTrue(Host.texts(root).toString(), Host.waitFor(() -> Host.withText(root, bar) != null, 5000));

        Host.tap(root, bar);
        // Pas encore d'autorisation « applications inconnues » : l'écran des réglages s'ouvre.
        assertTrue(Host.waitFor(() -> Host.withText(dialogView(), "Autorisez") != null, 5000));
        Intent perm = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.getAction());

        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming with permission now granted is what leads to the install; the next
        // started activity is the VIEW intent for the APK.
        c.pause().resume();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content://fr.ixtedor.agenda.apk/mise-a-jour.apk", uri.toString());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Le fichier servi est celui du serveur, octet pour octet.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // Hex SHA-256 of the bytes read back through the provider, compared with the checksum
            // the server advertises.
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
            assertEquals(served().getString("sha256"), sha);
        }
    }

    @Test
    public void newerVersionComparesNumberByNumber() throws Exception {
        String[][] cases = {{"1.28.0", "1.28.0"}, {"1.27.10", "1.27.10"}, {"2", "2"}, {"1.27.0.1", "1.27.0.1"},
                {"1.27.0", null}, {"1.27", null}, {"1.9.99", null}, {"1.26.100", null}, {"0.99", null}};
        for (String[] k : cases) {
            Updates.store(ctx, new JSONObject().put("version", k[0]).put("url", "u"));
            assertEquals(k[0], k[1], Updates.newerVersion(ctx));
        }
        // A store without url followed by store(null) still reports 1.30.0, so null does not wipe
        // what was stored.
        Updates.store(ctx, new JSONObject().put("version", "1.30.0"));
        Updates.store(ctx, null);
        assertEquals("1.30.0", Updates.newerVersion(ctx));
    }

    @Test
    public void checkIfDueAsksAtMostEverySixHours() throws Exception {
        // Nothing is known before the first check. checkIfDue returns true when it asked the
        // server, and false within six hours of the update_checked time.
        assertNull(Updates.newerVersion(ctx));
        assertTrue(Updates.checkIfDue(ctx));
        assertEquals("1.28.0", Updates.newerVersion(ctx));
        assertEquals(served().getString("url"), Updates.downloadUrl(ctx));
        assertFalse(Updates.checkIfDue(ctx));
        // Six heures plus tard, il redemande.
        ctx.getSharedPreferences("ixtedor_agenda", 0).edit()
                .putLong("update_checked", System.currentTimeMillis() - 6 * 3600_000L - 1000).commit();
        assertTrue(Updates.checkIfDue(ctx));
    }

    @Test
    public void badFileAndWrongChecksumAreRefused() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        String apk = served().getString("url");
        // Two bad downloads: the version endpoint's JSON passed as the file with no checksum, and
        // the real APK with a checksum that does not match.
        String[][] cases = {{prefs.apiUrl() + "?action=version", null}, {apk, "00".repeat(32)}};
        for (String[] k : cases) {
            // Each must end in the invalid-file dialog, start no installer and leave Installer.dir
            // empty.
            Installer.start(a, "1.28.0", k[0], k[1]);
            assertTrue(k[0], Host.waitFor(() -> Host.withText(dialogView(), "Fichier téléchargé invalide") != null, 5000));
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals(0, Installer.dir(ctx).list().length);
        }
    }

    @Test
    public void apkProviderServesOnlyPlainApkNamesInItsFolderReadOnly() throws Exception {
        File dir = Installer.dir(ctx);
        dir.mkdirs();
        // The folder gets a plain APK, a non-APK file, and an .apk-named symlink pointing to a
        // file outside it.
        Files.write(new File(dir, "ok.apk").toPath(), new byte[]{1});
        Files.write(new File(dir, "notes.txt").toPath(), new byte[]{2});
        File outside = new File(ctx.getCacheDir(), "outside.apk");
        Files.write(outside.toPath(), new byte[]{3});
        Files.createSymbolicLink(new File(dir, "link.apk").toPath(), outside.toPath());
        ContentResolver cr = ctx.getContentResolver();
        String base = "content://fr.ixtedor.agenda.apk/";
        try (InputStream in = cr.openInputStream(Uri.parse(base + "ok.apk"))) { assertEquals(1, in.read()); }
        // An encoded path escape, a non-.apk name, the symlink and a missing file must each fail
        // to open and return null on query.
        for (String name : new String[]{"..%2Foutside.apk", "notes.txt", "link.apk", "missing.apk"}) {
            try {
                cr.openInputStream(Uri.parse(base + name)).close();
                fail(name);
            } catch (FileNotFoundException expected) { }
            assertNull(name, cr.query(Uri.parse(base + name), null, null, null, null));
        }
        try {
            // Write mode is refused with SecurityException even for a name that reads fine.
            cr.openFileDescriptor(Uri.parse(base + "ok.apk"), "w");
            fail("w");
        } catch (SecurityException expected) { }
    }
}
