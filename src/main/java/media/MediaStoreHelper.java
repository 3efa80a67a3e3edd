package media;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.movie.core.SdkVersion;
import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import logging.Logger;
import util.CollectionUtils;

/**
 * MediaStoreHelper is a helper class for accessing to media table.
 */
public final class MediaStoreHelper {

    /**
     * Query {@link ContentResolver} for the id of the record of the file.
     *
     * @param filepath Absolute path of the file.
     * @param pending  Whether pending records are included.
     * @return the id, or -1 if the record doesn't exist.
     */
    public static int findMediaId(@NonNull String filepath, boolean pending) {
        Uri uri = MediaStore.Video.Media.getContentUri(StorageUtils.getVolumeName(filepath));
        MediaQuery.Builder queryFilterBuilder = new MediaQuery.Builder();
        MediaQuery query;
        // build() throws IllegalArgumentException when no query URI is set.
        if (uri == null) {
            query = queryFilterBuilder.build();
        } else {
            queryFilterBuilder.queryUri = uri;
            // Only _ID is projected, so the returned records carry nothing but the id.
            queryFilterBuilder.projectionList = new ArrayList<>(Arrays.asList(MediaStore.Video.VideoColumns._ID));
            if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.Q)) {
                // Include pending record
                if (pending) {
                    // Without this, records still marked IS_PENDING are not returned.
                    queryFilterBuilder.queryUri = MediaStore.setIncludePending(uri);
                }

                // On API 29 and later, match by relative path and display name instead of the _DATA column.
                String relativePath = StorageUtils.getRelativePath(filepath);
                // Both conditions use operator 1, and MediaQuery joins them with AND.
                queryFilterBuilder.addCondition(MediaStore.MediaColumns.RELATIVE_PATH, 1, relativePath);

                // The display name is the last path segment, e.g. "a.mp4" from ".../DCIM/a.mp4".
                String displayName = (TextUtils.isEmpty(filepath)) ? null : new File(filepath).getName();
                queryFilterBuilder.addCondition(MediaStore.MediaColumns.DISPLAY_NAME, 1, displayName);
            } else {
                queryFilterBuilder.addCondition(MediaStore.Video.VideoColumns.DATA, 1, filepath);
            }

            query = queryFilterBuilder.build();
        }

        ArrayList<MediaRecord> dataList = queryRecords(query);
        if (CollectionUtils.isEmpty(dataList)) {
            return -1;
        }

        // With several matches, the first row in the provider's default order wins, since no sort
        // order is set.
        return dataList.get(0).id;
    }

    /**
     * Get Uri of the file specified by absolute file path.
     *
     * @param filepath File path to the file.
     * @param pending  Whether pending records are included.
     * @return The Uri of the media file.
     */
    @Nullable
    public static Uri getMediaUri(@NonNull String filepath, boolean pending) {
        int id = findMediaId(filepath, pending);
        if (id < 0) {
            return null;
        }

        final String volume = StorageUtils.getVolumeName(filepath);

        Uri collection = MediaStore.Video.Media.getContentUri(volume);
        if (collection == null) {
            return null;
        }

        // Appends the id to the volume's video collection URI, e.g. id 42 gives
        // ".../video/media/42".
        return ContentUris.withAppendedId(collection, id);
    }

    /**
     * Query {@link ContentResolver} for the contents of media specified by the {@code filter}.
     *
     * @param filter The {@link MediaQuery} providing {@link Uri}, columns to project and query conditions
     * @return The matched records.
     */
    @NonNull
    public static ArrayList<MediaRecord> queryRecords(@NonNull MediaQuery filter) {
        ArrayList<MediaRecord> dataList = new ArrayList<>();

        ContentResolver resolver = ColloApplication.instance
                .getContentResolver();
        if (resolver == null) {
            // Returns a new empty list rather than null, which keeps the @NonNull contract.
            return new ArrayList<>(0);
        }

        // Query for records
        String[] projections = filter.projection == null ? null : filter.projection.clone();
        String[] selectionArgs = filter.selectionArgs == null ? null : filter.selectionArgs.clone();
        // try-with-resources closes the cursor on every path, including the early return.
        try (Cursor cursor = resolver.query(filter.uri,
                projections,
                filter.selection,
                selectionArgs,
                filter.sortOrder)) {
            // A null cursor and an empty result both produce an empty list.
            if (cursor == null || !cursor.moveToFirst()) {
                return new ArrayList<>(0);
            }

            do {
                dataList.add(MediaRecord.fromCursor(cursor, filter));
            } while (cursor.moveToNext());
        }

        return dataList;
    }

    /**
     * Clear IS_PENDING flag of the media file specified by {@code uri}.
     * NOTE: This is valid only for API level 29 and later.
     *
     * @param uri The {@link Uri} of the media file.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static void markNotPending(@NonNull Uri uri) {
        ContentValues values = new ContentValues();
        // Setting IS_PENDING to 0 makes the item visible to other apps.
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        try {
            int updated = ColloApplication.instance
                    .getContentResolver()
                    .update(uri, values, null, null);
            Logger.debug("uri: " + uri
                    + ", isPending: " + false
                    + ", updateRows: " + updated);
        } catch (IllegalArgumentException ex) {
            Logger.warn(ex.toString());
        }
    }
}
