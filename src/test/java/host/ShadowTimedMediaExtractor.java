/*
 * Extends Robolectric's MediaExtractor shadow with sample times and seeking, both worked out from
 * the parent shadow's per-track read position, which is reached through reflection. Time and byte
 * position convert through the track format's bit rate, so the track data a test gives plays at
 * that rate.
 */
package host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Host stand-in (test side): Robolectric's MediaExtractor shadow with sample times. A sample's time
 * is its byte position in the track data the test gave, at the track format's "bitrate"; a seek
 * moves to the sample holding the time (samples are read at the decoders' 512-byte input size).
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
        // Bytes read times 8 bits times 1,000,000, over bits per second, gives microseconds: at
        // 122880 bit/s, position 1024 gives 66666 µs, the third frame at 30 fps.
        return positions[track] * 8_000_000L / format.getInteger(MediaFormat.KEY_BIT_RATE);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        buffer.clear().position(offset); // a device writes the sample at offset wherever the buffer stood
        return super.readSampleData(buffer, offset);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
        if (track >= 0) {
            int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            // Does the inverse, rounded down to the start of a 512-byte sample: 50000 µs at 122880
            // bit/s is byte 768, so reading resumes at 512. The seek mode is not used, and nothing
            // moves when no track is selected.
            positions[track] = (int) (timeUs * getTrackFormat(track).getInteger(MediaFormat.KEY_BIT_RATE) / 8_000_000L / 512 * 512);
        }
    }
}
