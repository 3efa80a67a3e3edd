package host;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import media.StorageUtils;

/**
 * Test clips as the camera writes them: an MP4 with one video track and the camera's XML
 * metadata in a box of its own; registered in the host's MediaStore and metadata retriever.
 */
public final class TestClips {
    private TestClips() {
    }

    public static String xml(int frames, int width, int height, String gyroStatus) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NonRealTimeMeta>\n"
                + "<Duration value=\"" + frames + "\"/>\n<Device manufacturer=\"Test\" modelName=\"T1\"/>\n"
                + "<VideoFormat><VideoFrame formatFps=\"30p\"/><VideoLayout pixel=\"" + width
                + "\" numOfVerticalLine=\"" + height + "\"/></VideoFormat>\n"
                + "<GyroscopeChange status=\"" + gyroStatus + "\" frameCount=\"0\"/>\n"
                + "<AccelerometerChange status=\"start\" frameCount=\"0\"/>\n"
                + "<ImagerControlInformationChange status=\"start\" frameCount=\"0\"/>\n"
                + "<LensControlInformationChange status=\"start\" frameCount=\"0\"/>\n"
                + "<DistortionCorrectionChange status=\"start\" frameCount=\"0\"/>\n</NonRealTimeMeta>";
    }

    /** Writes DCIM/name: frames at 30 fps of width x height, with xml; returns its path. */
    public static String make(Context context, String name, int frames, int width, int height, String xml) throws Exception {
        File file = new File(new File(StorageUtils.getAppExternalRoot(), "DCIM"), name);
        file.getParentFile().mkdirs();
        VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
        entry.setWidth(width);
        entry.setHeight(height);
        List<Sample> samples = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            samples.add(new SampleImpl(ByteBuffer.wrap(new byte[64]), entry));
        }
        long[] durations = new long[frames];
        Arrays.fill(durations, 1000);
        TrackMetaData meta = new TrackMetaData();
        meta.setTimescale(30000);
        meta.setWidth(width);
        meta.setHeight(height);
        Movie movie = new Movie();
        movie.addTrack(new AbstractTrack("video") {
            public List<SampleEntry> getSampleEntries() { return Collections.singletonList(entry); }
            public long[] getSampleDurations() { return durations; }
            public TrackMetaData getTrackMetaData() { return meta; }
            public String getHandler() { return "vide"; }
            public List<Sample> getSamples() { return samples; }
            public void close() { }
        });
        byte[] meta2 = xml.getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            out.write(ByteBuffer.allocate(8).putInt(8 + meta2.length).put("free".getBytes(StandardCharsets.US_ASCII)).array());
            out.write(meta2);
        }
        ContentValues values = new ContentValues();
        values.put("relative_path", "DCIM/");
        values.put("_display_name", name);
        values.put("_data", file.getAbsolutePath());
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(frames * 1000L / 30));
        return file.getAbsolutePath();
    }

    public static void registerMediaStore(Context context) {
        Robolectric.setupContentProvider(HostMediaStore.class, "media");
        ShadowEnvironment.setExternalStorageState(context.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
    }
}
