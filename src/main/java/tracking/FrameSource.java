/*
 * Loads a saved tracking file into a header (start frame, end frame, offset x, offset y) and a
 * flat array of per-frame values, and answers per-frame lookups from that array, clamped to the
 * nearest stored frame. Only the constructor loads anything. A missing file, a file shorter than
 * 32 bytes or one that can't be read leaves startTime and endTime at -1, frameValues null and
 * finished false. The point lists, tracker and buffer are public state that other code fills, and
 * stop only raises the flag.
 */
package tracking;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.util.ArrayList;

import jp.co.draratro.imagingedgemobile.movie.trackerCSRT.TrackerCSRT;
import logging.Logger;

/**
 * A clip's tracking result over a frame range: the points collected while tracking and, once
 * saved, the file of four values per frame (see TrackingBuffer) that playback and export replay.
 */
public final class FrameSource {
    public static final class TrackingPoint {
        public final long time;
        public final double[] values;

        public TrackingPoint(long time, double[] values) {
            this.time = time;
            this.values = values;
        }
    }

    public final String trackingFilePath;
    public final ArrayList<TrackingPoint> points = new ArrayList<>();
    public final ArrayList<TrackingPoint> pendingPoints = new ArrayList<>();
    public boolean finished = false;
    /** First and last frame of the range. */
    public long startTime = -1;
    public long endTime = -1;
    public double offsetX;
    public double offsetY;
    public float fovTimes;
    public float roll;
    public TrackerCSRT tracker = new TrackerCSRT();
    public TrackingBuffer buffer;
    /** The per-frame values read from the file, four per frame from startTime on. */
    public double[] frameValues;

    public FrameSource(String trackingFilePath) {
        this.trackingFilePath = trackingFilePath;
        File file = trackingFilePath != null ? new File(trackingFilePath) : null;
        // 32 bytes is the four header doubles, so a shorter file is treated as no file and the
        // object stays empty.
        if (file != null && file.isFile() && file.length() >= 32) {
            byte[] bytes = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int read = 0;
                // A single read may return fewer bytes than asked for, so this loops until the
                // array is full or the stream ends. If the stream ends early, the tail of the
                // array stays zero.
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) break;
                    read += n;
                }
            } catch (IOException e) {
                Logger.warn("tracking file read error");
                // On a read error the header fields keep their -1 defaults and frameValues stays
                // null, so valueAt falls back to its default array.
                return;
            }
            // The doubles are read in the platform's native byte order, so the file must have been
            // written in that same order. Trailing bytes that don't fill a whole double are
            // dropped by the view.
            DoubleBuffer values = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asDoubleBuffer();
            startTime = (long) values.get();
            endTime = (long) values.get();
            offsetX = values.get();
            offsetY = values.get();
            // Everything after the header counts as per-frame data. For example, a 64-byte file
            // leaves 4 values here, which is one frame.
            frameValues = new double[values.remaining()];
            values.get(frameValues);
            finished = true;
        }
    }

    /** The four values saved for frame, or those of the nearest saved frame. */
    public double[] valueAt(long frame) {
        // Without loaded data the result is three zeros followed by 1.0.
        if (frameValues == null || frameValues.length < 4) {
            return new double[] {0.0d, 0.0d, 0.0d, 1.0d};
        }
        // Values left over beyond a multiple of four are ignored.
        int count = frameValues.length / 4;
        // The frame is made relative to startTime and clamped to 0..count-1 while still a long,
        // before the int cast. With startTime 100 and 10 frames stored, frame 95 gives index 0 and
        // frame 130 gives index 9.
        int index = (int) Math.max(0, Math.min(count - 1, frame - startTime));
        double[] result = new double[4];
        // A fresh array is returned on every call, so a caller can change it without touching
        // frameValues.
        System.arraycopy(frameValues, index * 4, result, 0, 4);
        return result;
    }

    public void stop() {
        // Only the flag changes; the tracker and the collected points are left as they are.
        finished = true;
    }
}
