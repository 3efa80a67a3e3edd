/*
 * Serves the media authority to the app under Robolectric from one in-memory SQLite table of
 * videos. Rows arrive in two ways: addVideo records a file as the media scanner would, and insert
 * takes whatever the app or TestClips.make supplies. query, update and delete pick a row by the
 * URI's numeric last path segment, whatever volume or collection the URI names. openFile resolves
 * that row to a file through fileOf. Each provider instance owns its own database, so registering
 * a new one starts from an empty table.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Host part: the device's media store (authority "media") as the movie list reads it. Videos live
 * in one SQLite table with the platform's column names; a URI ending in an id selects that row, and
 * opening it opens the file the row names (_data, or relative_path/_display_name under external storage).
 */
public class HostMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    /**
     * Builds and creates a provider under the authority "media" and returns the instance, so a
     * test can call addVideo and removeVideo on the same table the resolver reaches.
     */
    public static HostMediaStore install() {
        return Robolectric.buildContentProvider(HostMediaStore.class).create("media").get();
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so rows last only as long as this instance.
        // is_pending defaults to 0, so a row nobody marks pending counts as published.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " relative_path TEXT, datetaken INTEGER, duration INTEGER, mime_type TEXT, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** Adds a video file as the media scanner records it: relative path from the storage root. */
    public long addVideo(File root, File file, long dateTaken, long durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // relative_path is the parent directory with root's path and one separator cut off, plus a
        // trailing slash: root /sdcard and file /sdcard/DCIM/A.MP4 give DCIM/. The file must sit
        // in a subdirectory of root; a file directly inside root makes substring run past the end
        // and throw.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, file.getParent().substring(root.getPath().length() + 1) + "/");
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.DURATION, durationMs);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        return db.insert("video", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = uri.getLastPathSegment();
        // Only an all-digit last segment counts as an id, so a collection URI ending in a name
        // queries the whole table. With id 5 and selection "mime_type = ?" the query runs
        // "(mime_type = ?) AND _id = 5"; the parentheses keep an OR in the caller's selection from
        // escaping the id test.
        if (id != null && id.matches("\\d+")) {
            selection = selection == null ? "_id = " + id : "(" + selection + ") AND _id = " + id;
        }
        return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** The file behind a row's uri. */
    public File fileOf(Uri uri) throws FileNotFoundException {
        // Reads the row named by the URI's id; a missing row throws FileNotFoundException with the
        // URI as its message.
        try (Cursor c = db.query("video", new String[]{"relative_path", "_display_name", "_data"}, "_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // Index 2 is _data, and when present it is the path itself. When it is null, the file
            // is relative_path/_display_name under the parent of the public Movies directory, so
            // relative_path Movies/ and name X.mp4 land in Movies/X.mp4 there.
            File file = c.isNull(2) ? new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getParentFile(), c.getString(0)), c.getString(1))
                    : new File(c.getString(2));
            // Creating the parent lets a write-mode open make a file whose directory doesn't exist
            // yet.
            file.getParentFile().mkdirs();
            return file;
        }
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any query on the incoming URI is dropped and the new row's id is appended;
        // SQLiteDatabase.insert returns -1 on failure, which then ends the URI. Every row goes in
        // the one table, whichever collection the URI names.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insert("video", null, values));
    }

    /** Drops a file's row, as the media scanner does once the file is gone. */
    public void removeVideo(File file) {
        // Matches _data exactly as File.getPath gives it, so the file must be named the same way
        // as when addVideo stored it. Rows inserted without _data are never matched.
        db.delete("video", "_data = ?", new String[]{file.getPath()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes by the last path segment alone; the selection and its arguments are not used.
        return db.delete("video", "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Also matches by id alone; the given values, such as is_pending, replace that row's
        // columns.
        return db.update("video", values, "_id = ?", new String[]{uri.getLastPathSegment()});
    }
}
