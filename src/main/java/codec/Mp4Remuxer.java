/*
 * Parses the source with mp4parser through a content-resolver descriptor and reads the first video
 * track's size and rate. It then rebuilds the whole movie and writes it to dstPath.
 */
package codec;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.mp4parser.Container;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.RandomAccessSource;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;

/**
 * Rewrites a clip that MediaExtractor cannot read into a plain MP4 with the same tracks, and
 * reports its video size and frame rate.
 */
public final class Mp4Remuxer {

    /**
     * A value left at zero means it could not be read: no video track, no visual sample entry, or
     * a zero duration.
     */
    public static final class Result {
        public int width;
        public int height;
        public float fps;
    }

    public static Result remux(Uri src, String dstPath) throws IOException {
        Result result = new Result();
        // openFileDescriptor can return null, which is turned into FileNotFoundException naming
        // the Uri.
        ParcelFileDescriptor descriptor = ColloApplication.instance.getContentResolver().openFileDescriptor(src, "r");
        if (descriptor == null) {
            throw new FileNotFoundException(String.valueOf(src));
        }
        // Parsing and writing both stay inside this block, so the channel ChannelSource reads from
        // is still open while samples are written out.
        try (ParcelFileDescriptor pfd = descriptor;
             FileChannel input = new FileInputStream(pfd.getFileDescriptor()).getChannel()) {
            Movie movie = MovieCreator.build(input, new ChannelSource(input), String.valueOf(src));
            for (Track track : movie.getTracks()) {
                // Only the first track whose handler is "vide" is read; the break below ends the
                // loop after it.
                if (!"vide".equals(track.getHandler())) {
                    continue;
                }
                for (SampleEntry entry : track.getSampleEntries()) {
                    if (entry instanceof VisualSampleEntry) {
                        result.width = ((VisualSampleEntry) entry).getWidth();
                        result.height = ((VisualSampleEntry) entry).getHeight();
                        break;
                    }
                }
                long duration = track.getDuration();
                if (duration > 0) {
                    // The rate is sample count times timescale divided by duration in timescale
                    // units; for example, 300 samples at timescale 30000 over 300300 gives about
                    // 29.97.
                    result.fps = (float) (track.getSamples().size() * (double) track.getTrackMetaData().getTimescale() / duration);
                }
                break;
            }
            // Every track is written, not only the video one.
            Container container = new DefaultMp4Builder().build(movie);
            try (FileChannel output = new FileOutputStream(dstPath).getChannel()) {
                container.writeContainer(output);
            }
        }
        return result;
    }

    /**
     * Samples are read from the source file by position.
     */
    static final class ChannelSource implements RandomAccessSource {
        private final FileChannel channel;

        ChannelSource(FileChannel channel) {
            this.channel = channel;
        }

        /**
         * Positional reads leave the channel's own position unchanged. At end of file the loop
         * stops early, so reading 100 bytes where only 40 remain returns a buffer with 40
         * remaining after the flip.
         */
        @Override
        public ByteBuffer get(long offset, long size) throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate((int) size);
            while (buffer.hasRemaining()) {
                if (channel.read(buffer, offset + buffer.position()) < 0) {
                    break;
                }
            }
            buffer.flip();
            return buffer;
        }

        /**
         * This does nothing; the channel is closed by the try-with-resources in the method that
         * opened it.
         */
        @Override
        public void close() {
        }
    }
}
