/*
 * Read-only content provider that hands out files from the installer directory by bare name.
 * file() validates and resolves the URI's last segment, and both openFile and query go through it,
 * so a name failing the checks is never opened or described. insert is refused, while delete and
 * update change nothing and return 0.
 */
package fr.ixtedor.agenda;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Sert les .apk téléchargés au paquet installeur via content://.
 *
 * Périmètre verrouillé : UN nom de fichier nu en .apk, lu DANS
 * Installer.dir() seulement, en lecture seule.
 */
public final class ApkProvider extends ContentProvider {

    private File file(Uri uri) throws FileNotFoundException {
        // Rejects a missing name, one holding a slash, or one without the .apk suffix before
        // touching the file system.
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || !name.endsWith(".apk"))
            throw new FileNotFoundException();
        try {
            // Both paths are made canonical so the parent check compares real locations; any I/O
            // failure while resolving is reported as a missing file.
            File dir = Installer.dir(getContext()).getCanonicalFile();
            File f = new File(dir, name).getCanonicalFile();
            if (!f.getParentFile().equals(dir) || !f.isFile()) // traversal/symlinks
                throw new FileNotFoundException();
            return f;
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted; "w", "rw" and the like throw SecurityException.
        if (!"r".equals(mode)) throw new SecurityException("lecture seule");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File f;
        try { f = file(uri); } catch (FileNotFoundException e) { return null; }
        // A null projection yields the display name and size columns.
        if (projection == null)
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor c = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
            row[i] = OpenableColumns.SIZE.equals(projection[i]) ? f.length() : f.getName();
        c.addRow(row);
        return c;
    }

    /**
     * The same package-archive type is returned for every URI.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
