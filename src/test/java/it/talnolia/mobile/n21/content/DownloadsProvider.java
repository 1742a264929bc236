package it.talnolia.mobile.n21.content;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric has no MediaStore: this is the Downloads collection the app writes to on API 29+
 * (insert, write through openOutputStream, clear IS_PENDING, look up by display name, delete), with its
 * files in the app's cache folder. install() also mounts the shared storage, as on a phone.
 */
public class DownloadsProvider extends ContentProvider {

    private final List<ContentValues> rows = new ArrayList<>();
    private final List<Cursor> cursors = new ArrayList<>();

    static DownloadsProvider install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.setupContentProvider(DownloadsProvider.class, MediaStore.AUTHORITY);
    }

    /** The bytes saved under a content URI the app got back. */
    byte[] bytes(Uri uri) throws IOException {
        return Files.readAllBytes(file(uri).toPath());
    }

    /** Entries in the collection, pending ones too. */
    long entries() {
        return rows.stream().filter(row -> row.size() > 0).count();
    }

    boolean cursorsClosed() {
        return cursors.stream().allMatch(Cursor::isClosed);
    }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), "download-" + ContentUris.parseId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A new entry; what the app writes to it goes to its file (set up here: Robolectric cannot close a provider's file descriptor on JDK 17). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        Uri entry = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.size());
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(entry, () -> {
            try {
                return new FileOutputStream(file(entry));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return entry;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
        return 1;
    }

    /** Only the query the app makes: by display name, visible entries only. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor found = new MatrixCursor(new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME});
        for (int i = 0; i < rows.size(); i++) {
            ContentValues row = rows.get(i);
            if (args[0].equals(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)) && Integer.valueOf(0).equals(row.getAsInteger(MediaStore.MediaColumns.IS_PENDING)))
                found.addRow(new Object[]{i + 1, args[0]});
        }
        cursors.add(found);
        return found;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        rows.get((int) ContentUris.parseId(uri) - 1).clear();
        return 1;
    }
}
