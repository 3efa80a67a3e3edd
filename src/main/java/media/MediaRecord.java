package media;

import android.database.Cursor;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

/**
 * A data class for Media table.
 */
public final class MediaRecord {
    /**
     * _ID is read as an int.
     */
    public int id;

    /**
     * Absolute filesystem file path to this video file on disk.
     */
    public String dataPath;

    /**
     * The relative path of the file.
     */
    public String relativePath;

    /**
     * The display name of the file.
     */
    public String displayName;

    /**
     * The time the video was taken.
     */
    public long dateTaken;

    /**
     * The duration of the video.
     */
    public long duration;

    /**
     * Reads only the cursor's current row, and only the columns in the query's projection. Columns
     * the cursor lacks are skipped, leaving those fields at 0 or null.
     * A null projection (all columns) reads every column the cursor has.
     */
    public static MediaRecord fromCursor(@NonNull Cursor cursor,
                                         @NonNull MediaQuery query) {
        MediaRecord data = new MediaRecord();

        String[] projections = query.projection == null ? cursor.getColumnNames() : query.projection.clone();
        for (String columnName : projections) {
            int index = cursor.getColumnIndex(columnName);
            if (index < 0) {
                continue;
            }

            // Column names the switch does not list are ignored, so extra projection entries are
            // harmless.
            switch (columnName) {
                case MediaStore.Video.VideoColumns._ID:
                    data.id = cursor.getInt(index);
                    break;

                case MediaStore.Video.VideoColumns.DATA:
                    data.dataPath = cursor.getString(index);
                    break;

                case MediaStore.Video.VideoColumns.DATE_TAKEN:
                    data.dateTaken = cursor.getLong(index);
                    break;

                case MediaStore.Video.VideoColumns.DISPLAY_NAME:
                    data.displayName = cursor.getString(index);
                    break;

                case MediaStore.Video.VideoColumns.DURATION:
                    data.duration = cursor.getLong(index);
                    break;

                // RELATIVE_PATH belongs to MediaColumns and is only filled where the provider
                // returns it.
                case MediaStore.MediaColumns.RELATIVE_PATH:
                    data.relativePath = cursor.getString(index);
                    break;

                default:
                    break;
            }
        }

        return data;
    }
}
