package app.video;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.Serializable;

import media.StorageUtils;

/**
 * Serializable data of one video item.
 */
public final class VideoItem implements Serializable {

    /**
     * Title.
     */
    public final String title;

    /**
     * Path.
     */
    public final String path;

    /**
     * Media ID.
     */
    public final int mediaId;

    public int selectionOrder = -1;

    /**
     * Selection flag.
     */
    public boolean selected = true;

    /**
     * Progress.
     */
    public float progress = 0f;

    public long dateTaken;

    public String label;

    /**
     * Only title, path and mediaId are fixed. The other fields keep their defaults: selected true,
     * progress 0 and selectionOrder -1.
     */
    public VideoItem(
            String title, String path, int mediaId) {
        this.title = title;
        this.path = path;
        this.mediaId = mediaId;
    }

    /**
     * Get Uri from the media ID.
     *
     * @return Uri
     */
    public final Uri getContentUri() {
        // The volume is the one holding the app's external root, and null is returned when there
        // is no URI for it.
        Uri uri = MediaStore.Video.Media.getContentUri(
                StorageUtils.getVolumeName(StorageUtils.getAppExternalRoot()));
        if (uri == null) {
            return null;
        }
        // mediaId becomes the last path segment, so ID 42 yields the volume URI followed by "/42".
        return ContentUris.withAppendedId(uri, mediaId);
    }
}
