package host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in (test side): Robolectric's MediaExtractor shadow with sample times. A sample's time
 * is its byte position in the track data the test gave, at the track format's "bitrate".
 */
@Implements(MediaExtractor.class)
public class ShadowTimedMediaExtractor extends ShadowMediaExtractor {

    @Implementation
    protected long getSampleTime() {
        int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
        if (track < 0) {
            return -1;
        }
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        MediaFormat format = getTrackFormat(track);
        return positions[track] * 8_000_000L / format.getInteger(MediaFormat.KEY_BIT_RATE);
    }
}
