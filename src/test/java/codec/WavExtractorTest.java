/*
 * Builds a one-sample MP4 whose sound track uses the big-endian 16-bit twos format, runs
 * WavExtractor on it and inspects the resulting file. It checks the RIFF tag, that the file is
 * exactly a 44-byte header plus the 4 sample bytes, and that each 16-bit sample has its two bytes
 * swapped. The MP4 comes from mp4parser's DefaultMp4Builder fed by an anonymous AbstractTrack, so
 * no media file is needed beforehand.
 */
package codec;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WavExtractorTest {
    /** A clip's big-endian 16-bit (twos) audio becomes little-endian PCM behind a 44-byte WAV header. */
    @Test
    public void writesBigEndianPcmAsLittleEndianWave() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioSampleEntry entry = new AudioSampleEntry("twos");
        // Two channels of 16 bits at 48 kHz, so the 4 data bytes form one frame: one sample per
        // channel.
        entry.setChannelCount(2);
        entry.setSampleRate(48000);
        entry.setSampleSize(16);
        TrackMetaData meta = new TrackMetaData();
        meta.setTimescale(48000);
        // 0x12 0x34 and 0x56 0x78 are the two big-endian samples. After swapping they must read
        // 0x34 0x12 0x78 0x56.
        Sample sample = new SampleImpl(ByteBuffer.wrap(new byte[]{0x12, 0x34, 0x56, 0x78}), entry);
        File mp4 = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            new DefaultMp4Builder().build(new Movie(Collections.singletonList(new AbstractTrack("pcm") {
                public List<SampleEntry> getSampleEntries() { return Collections.singletonList(entry); }
                // One sample lasting one tick of the 48000 timescale.
                public long[] getSampleDurations() { return new long[]{1}; }
                public TrackMetaData getTrackMetaData() { return meta; }
                public String getHandler() { return "soun"; }
                public List<Sample> getSamples() { return Collections.singletonList(sample); }
                public void close() { }
            }))).writeContainer(out.getChannel());
        }
        File wav = new File(app.getCacheDir(), "clip.WAV");

        new WavExtractor().extract(Uri.fromFile(mp4), mp4.getName(), wav.getPath());

        byte[] data = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(data, 0, 4, "US-ASCII"));
        // 44 header bytes plus the 4 PCM bytes; any extra chunk or padding would change this
        // length.
        assertEquals(48, data.length);
        assertArrayEquals(new byte[]{0x34, 0x12, 0x78, 0x56}, Arrays.copyOfRange(data, 44, 48));
    }
}
