/*
 * Parses the clip with mp4parser and picks the first sound track that has an audio sample entry.
 * Each sample is cut down to 16 bits and written little-endian after a 44-byte header. The header
 * is written last, once the data length is known. Channel count and rate come from the entry, and
 * the stored interleaving is kept.
 */
package codec;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import logging.Logger;

/**
 * Writes the PCM audio track of a clip (lpcm, twos, sowt, in, raw) as a 16-bit RIFF/WAVE file,
 * for clips whose audio MediaExtractor/MediaCodec cannot take.
 */
public final class WavExtractor {

    public void extract(Uri src, String name, String wavPath) throws IOException {
        ParcelFileDescriptor descriptor = ColloApplication.instance.getContentResolver().openFileDescriptor(src, "r");
        if (descriptor == null) {
            throw new FileNotFoundException(String.valueOf(src));
        }
        try (ParcelFileDescriptor pfd = descriptor;
             FileChannel input = new FileInputStream(pfd.getFileDescriptor()).getChannel()) {
            Movie movie = MovieCreator.build(input, new Mp4Remuxer.ChannelSource(input), name);
            Track audio = null;
            AudioSampleEntry entry = null;
            // The inner break stops at the first matching entry and the outer one at the first
            // matching track.
            for (Track track : movie.getTracks()) {
                for (SampleEntry sampleEntry : track.getSampleEntries()) {
                    if ("soun".equals(track.getHandler()) && sampleEntry instanceof AudioSampleEntry) {
                        audio = track;
                        entry = (AudioSampleEntry) sampleEntry;
                        break;
                    }
                }
                if (audio != null) {
                    break;
                }
            }
            if (audio == null) {
                throw new IOException("no audio track in " + name);
            }
            String type = entry.getType();
            // A zero channel count falls back to 2, and a zero sample size to 2 bytes (16-bit).
            int channels = entry.getChannelCount() > 0 ? entry.getChannelCount() : 2;
            int sampleRate = (int) entry.getSampleRate();
            int bytesPerSample = entry.getSampleSize() > 0 ? entry.getSampleSize() / 8 : 2;
            // sowt is little-endian; twos, lpcm and in24 as written by cameras are big-endian.
            boolean bigEndian = !"sowt".equals(type);
            Logger.debug("wav extract " + name + ": " + type + " " + sampleRate + " Hz, " + channels + " ch, " + bytesPerSample * 8 + " bit");
            try (RandomAccessFile output = new RandomAccessFile(wavPath, "rw")) {
                // Truncating first keeps bytes of an older, longer file from trailing the new
                // data.
                output.setLength(0);
                // Zeros reserve the header slot; it is overwritten after the data size is known.
                output.write(new byte[44]);
                long dataBytes = 0;
                for (Sample sample : audio.getSamples()) {
                    ByteBuffer in = sample.asByteBuffer();
                    // A trailing partial sample is dropped, and the output is always 2 bytes per
                    // sample.
                    int frames = in.remaining() / bytesPerSample;
                    ByteBuffer out = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i < frames; i++) {
                        // The offset is counted from the buffer's position, not from 0, so a
                        // sample buffer that does not start at 0 is still read correctly.
                        int offset = in.position() + i * bytesPerSample;
                        // The two most significant bytes of each sample are kept.
                        int high;
                        int low;
                        // For 24-bit big-endian bytes 12 34 56, high is 0x12 and low is 0x34,
                        // giving 0x1234; sowt bytes 56 34 12 take offsets 2 and 1 and give the
                        // same result. For 8-bit input, low is 0.
                        if (bigEndian) {
                            high = in.get(offset);
                            low = bytesPerSample > 1 ? in.get(offset + 1) : 0;
                        } else {
                            high = in.get(offset + bytesPerSample - 1);
                            low = bytesPerSample > 1 ? in.get(offset + bytesPerSample - 2) : 0;
                        }
                        // The signed high byte carries the sign, and masking low keeps it from
                        // sign-extending into the high bits.
                        out.putShort((short) ((high << 8) | (low & 0xff)));
                    }
                    output.write(out.array());
                    dataBytes += out.capacity();
                }
                // The RIFF size is file length minus 8 (36 + data). Format 1 is PCM with a 16-byte
                // fmt chunk. At 48000 Hz stereo the byte rate is 192000 and the block align is 4.
                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                header.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) (36 + dataBytes));
                header.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16);
                header.putShort((short) 1).putShort((short) channels).putInt(sampleRate);
                header.putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
                header.put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) dataBytes);
                output.seek(0);
                output.write(header.array());
            }
        }
    }
}
