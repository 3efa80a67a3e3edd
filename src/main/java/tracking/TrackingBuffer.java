/*
 * Public state that other code sets up: the path, the file, a byte buffer with its double view,
 * and the header values. append writes at the double view's current position.
 */
package tracking;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;

/**
 * The tracking file's contents while it is written: a header of four doubles (start frame, end
 * frame, offset x, offset y) and four doubles per frame.
 */
public final class TrackingBuffer {
    public final String path;
    public File file;
    public boolean created = false;
    public ByteBuffer byteBuffer;
    public DoubleBuffer doubleBuffer;
    public long startTime;
    public long endTime;
    public double offsetX;
    public double offsetY;

    public TrackingBuffer(String path) {
        this.path = path;
    }

    /** Writes one frame's four values. */
    public void append(double[] values) {
        // doubleBuffer must be set before the first call. Each call advances the position by four,
        // a full buffer throws BufferOverflowException, and an array shorter than four throws as
        // well.
        doubleBuffer.put(values, 0, 4);
    }
}
