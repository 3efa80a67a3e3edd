package app.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Class for MediaMetadataRetriever.
 */
public final class FrameExtractor {

    /**
     * Function to generate a Bitmap of at most 512x512 from the beginning of a video.
     *
     * @param retriever MediaMetadataRetriever
     * @return A scaled bitmap created from the beginning of the video.
     */
    public static Bitmap getFrame(
            MediaMetadataRetriever retriever) {
        // This needs O_MR1 or later. It takes the sync frame nearest time 0 and scales it to fit
        // 512x512 with the aspect ratio kept.
        return retriever.getScaledFrameAtTime(
                0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 512, 512);

    }
}
