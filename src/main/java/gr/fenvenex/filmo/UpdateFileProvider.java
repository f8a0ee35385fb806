/*
 * Serves downloaded update APKs from files/updates as read-only content URIs of the form
 * UpdateChannel.download builds, so another app can open them. file() is the only way in: the URI
 * must have one path segment with a numeric APK name, and the file must exist. query reports the
 * OpenableColumns display name and size, and every write operation is refused.
 */
package gr.fenvenex.filmo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    static final String APK_MIME = "application/vnd.android.package-archive";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return APK_MIME;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" and similar modes fail.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read-only APK");
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(
        Uri uri, String[] projection, String selection,
        String[] selectionArgs, String order
    ) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException error) {
            // An unknown or missing APK gives a null cursor instead of an exception.
            return null;
        }
        // A null projection means both columns. Requested columns other than these two stay null
        // in the row. Example: 42.apk is shown as "Filmo-42.apk".
        String[] columns = projection == null
            ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }
            : projection;
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = "Filmo-" + file.getName();
            }
            if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The pattern admits only one to nine digits with no leading zero, followed by ".apk", so
        // the name cannot point outside the updates folder.
        if (uri.getPathSegments().size() != 1
            || name == null
            || !name.matches("[1-9][0-9]{0,8}\\.apk")) {
            throw new FileNotFoundException("Unknown APK");
        }
        File file = new File(new File(getContext().getFilesDir(), "updates"), name);
        if (!file.isFile()) {
            throw new FileNotFoundException("APK unavailable");
        }
        return file;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(
        Uri uri, ContentValues values, String selection, String[] selectionArgs
    ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
