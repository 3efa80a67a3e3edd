/*
 * Loads the videos of one folder as a Runnable. It queries the media store volume that holds the
 * folder, keeps only records whose file sits directly in that folder, turns each into a VideoItem
 * and groups the items in a TreeMap keyed by a date header. The map then goes to the callback. An
 * empty or null folder path skips the query, and the empty map is still delivered.
 */
package app.loader;

import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import app.callback.ResultCallback;
import app.movie.core.SdkVersion;
import app.video.VideoItem;
import logging.Logger;
import media.MediaQuery;
import media.MediaRecord;
import media.MediaStoreHelper;
import media.StorageUtils;

/**
 * Reads the videos of one folder from the media store, off the UI thread, and hands them to the
 * callback grouped under their shooting date (yyyy/MM/dd).
 */
public final class AlbumLoader implements Runnable {
    public final int kind;
    public final String folderPath;
    public final ResultCallback callback;

    public AlbumLoader(int kind, String folderPath, ResultCallback callback) {
        this.kind = kind;
        this.folderPath = folderPath;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The TreeMap orders headers as strings; the year-first, zero-padded header format makes
        // string order match date order.
        TreeMap<String, List<VideoItem>> albums = new TreeMap<>();
        if (!TextUtils.isEmpty(folderPath)) {
            // Any file name under the folder gives the folder's volume and relative path.
            String filePath = new File(folderPath, "x").getPath();
            Uri uri = MediaStore.Video.Media.getContentUri(StorageUtils.getVolumeName(filePath));
            MediaQuery.Builder builder = new MediaQuery.Builder();
            builder.queryUri = uri;
            builder.projectionList = new ArrayList<>(Arrays.asList(MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.Video.VideoColumns.DURATION,
                    MediaStore.MediaColumns.RELATIVE_PATH));
            // RELATIVE_PATH can only be queried from Q on, so older releases run the query without
            // the folder condition and rely on the parent check below.
            if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.Q)) {
                builder.addCondition(MediaStore.MediaColumns.RELATIVE_PATH, 1, StorageUtils.getRelativePath(filePath));
            }
            // Items are appended in the order they are read, so sorting by DATE_TAKEN puts each
            // header's items in shooting order.
            builder.querySortOrder = MediaStore.Video.VideoColumns.DATE_TAKEN;
            // No time zone is set, so headers follow the device's default zone and a clip shot
            // near midnight can move to a neighbouring day.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            for (MediaRecord record : MediaStoreHelper.queryRecords(builder.build())) {
                // Only the folder's own files are kept; below Q the query returns the whole volume.
                if (record.dataPath == null || !new File(folderPath).equals(new File(record.dataPath).getParentFile())) {
                    continue;
                }
                VideoItem item = new VideoItem(record.dataPath, record.dataPath, record.id);
                // dateTaken holds the duration: it is shown as the clip's length and summed against the limits.
                item.dateTaken = record.duration;
                item.label = record.displayName;
                String header = format.format(new Date(record.dateTaken));
                // The first record under a header creates its list; later records with the same
                // header append to it.
                List<VideoItem> items = albums.get(header);
                if (items == null) {
                    items = new ArrayList<>();
                    albums.put(header, items);
                }
                items.add(item);
            }
        }
        Logger.debug("albums loaded: " + albums.size() + " path: " + folderPath);
        // The callback runs even when nothing was found, so the list still leaves its loading
        // state and can show its empty view.
        callback.onResult(albums);
    }
}
