/*
 * Builds camera-style MP4 clips for tests and registers them where the app will look: the file on
 * disk, a row in the host media store, a duration in Robolectric's metadata retriever and, once
 * the app has loaded a clip, tracks in Robolectric's media extractor. make writes a clip through
 * write and track. previewOfTwoClips chains the setup an edit screen needs into a PreviewActivity
 * intent. registerMediaStore must run before make, because make inserts through the content
 * resolver.
 */
package host;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.mp4parser.boxes.iso14496.part12.HintSampleEntry;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.movie.core.NamedRange;
import edit.data.EditData;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;
import media.StorageUtils;

/**
 * Test clips as the camera writes them: an MP4 with a video track, a real-time metadata track and
 * the camera's XML metadata in a box of its own (and, asked for, a 16-bit stereo 8 kHz PCM audio
 * track, which the camera's LPCM stands for); registered in the host's MediaStore and metadata
 * retriever.
 */
public final class TestClips {
    private TestClips() {
    }

    /**
     * Builds the camera's non-real-time metadata: Duration counts frames, the frame rate is fixed
     * at 30p, and pixel and numOfVerticalLine carry width and height. gyroStatus is the only
     * change status the caller chooses; every other one says start.
     */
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
        return make(context, name, frames, width, height, xml, false);
    }

    public static String make(Context context, String name, int frames, int width, int height, String xml, boolean audio) throws Exception {
        // Places the clip under DCIM in the app's external root.
        File file = new File(new File(StorageUtils.getAppExternalRoot(), "DCIM"), name);
        file.getParentFile().mkdirs();
        // The real-time metadata track is always on here, and no boxes go between the movie and
        // the XML.
        write(file, frames, width, height, audio, true, new byte[0], xml);
        ContentValues values = new ContentValues();
        values.put("relative_path", "DCIM/");
        values.put("_display_name", name);
        // With _data set, HostMediaStore.fileOf opens this exact path rather than building one
        // from relative_path.
        values.put("_data", file.getAbsolutePath());
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        // Registers the duration under the content URI the insert returned, so only a retriever
        // opened on that URI sees it: frames * 1000 / 30 ms, which is 2000 for 60 frames and 3000
        // for 90.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(frames * 1000L / 30));
        return file.getAbsolutePath();
    }

    /**
     * Writes file as the camera does: ftyp, moov and mdat with a video track of frames at 30 fps,
     * a real-time metadata track (an 'rtmd' sample entry, a sample a frame) when rtMeta is set and
     * the PCM track when audio is; then the given boxes and the XML in a box of its own.
     */
    public static void write(File file, int frames, int width, int height, boolean audio, boolean rtMeta, byte[] boxes, String xml) throws Exception {
        VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
        entry.setWidth(width);
        entry.setHeight(height);
        Movie movie = new Movie();
        // Writes one 64-byte zero sample per frame for the video, each lasting 1000 ticks of a
        // 30000 timescale, which is 1/30 s.
        movie.addTrack(track("vide", entry, frames, 64, 30000, 1000));
        if (rtMeta) {
            HintSampleEntry meta = new HintSampleEntry("rtmd");
            meta.setData(new byte[0]);
            movie.addTrack(track("meta", meta, frames, 64, 30000, 1000));
        }
        if (audio) {
            AudioSampleEntry sound = new AudioSampleEntry("sowt");
            sound.setChannelCount(2);
            sound.setSampleSize(16);
            sound.setSampleRate(8000);
            // PCM at 8 kHz, 16 bits and 2 channels is 32000 bytes a second; frames/30 seconds of
            // it are cut into 512-byte samples, each 128 ticks at 8000 Hz. 60 frames give 60 *
            // 32000 / 30 / 512 = 125 samples; integer division drops a partial last one, so 90
            // frames give 187.
            movie.addTrack(track("soun", sound, frames * 32000 / 30 / 512, 512, 8000, 128)); // 512 bytes: 16 ms
        }
        byte[] meta2 = xml.getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The builder writes ftyp, moov and mdat; everything written after it lands at the end
            // of the file.
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            out.write(boxes);
            // Writes a box header: a 4-byte big-endian size that counts the header itself, then
            // the type free, then the XML as payload, so a 1000-byte XML gives size 1008.
            out.write(ByteBuffer.allocate(8).putInt(8 + meta2.length).put("free".getBytes(StandardCharsets.US_ASCII)).array());
            out.write(meta2);
        }
    }

    /** A track of count zero samples of size bytes, each duration long in the timescale. */
    static AbstractTrack track(String handler, SampleEntry entry, int count, int size, long timescale, long duration) {
        // Every sample gets its own zero-filled buffer but shares the one sample entry.
        List<Sample> samples = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            samples.add(new SampleImpl(ByteBuffer.wrap(new byte[size]), entry));
        }
        long[] durations = new long[count];
        Arrays.fill(durations, duration);
        TrackMetaData meta = new TrackMetaData();
        meta.setTimescale(timescale);
        // Only a visual entry gives the track a width and height; other entries leave them unset.
        if (entry instanceof VisualSampleEntry) {
            meta.setWidth(((VisualSampleEntry) entry).getWidth());
            meta.setHeight(((VisualSampleEntry) entry).getHeight());
        }
        // Returns an anonymous track over the lists built above; close has nothing to free.
        return new AbstractTrack(handler) {
            public List<SampleEntry> getSampleEntries() { return Collections.singletonList(entry); }
            public long[] getSampleDurations() { return durations; }
            public TrackMetaData getTrackMetaData() { return meta; }
            public String getHandler() { return handler; }
            public List<Sample> getSamples() { return samples; }
            public void close() { }
        };
    }

    /**
     * The host's MediaExtractor for a loaded clip: its video, one sample a frame at the decoder's
     * 512-byte input size, and the PCM of its WAV when it has one.
     */
    public static void extractor(Context context, EditData.ClipFile clip) throws Exception {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // Sets the rate to 512 bytes per frame at 30 fps in bits per second, which is 122880, so
        // ShadowTimedMediaExtractor times each 512-byte sample as one frame.
        video.setInteger(MediaFormat.KEY_BIT_RATE, 512 * 8 * 30);
        // Supplies one zero sample per frame: a 2000 ms clip gives 60 * 512 = 30720 bytes. The
        // cast binds to durationMs before the multiplication.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, clip.uri, null), video, new byte[(int) clip.durationMs * 30 / 1000 * 512]);
        // The path getCurrentXmlData gives is read as a WAV file; if no file exists there, the
        // clip gets no audio track.
        File wav = new File(clip.gyroData.getCurrentXmlData());
        if (wav.exists()) {
            byte[] data = Files.readAllBytes(wav.toPath());
            MediaFormat sound = MediaFormat.createAudioFormat("audio/raw", 8000, 2);
            sound.setInteger(MediaFormat.KEY_BIT_RATE, 8000 * 2 * 16);
            // Skips the 44-byte header of a canonical WAV file so only PCM samples feed the track,
            // which is keyed by the file path parsed as a URI.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, Uri.parse(wav.getPath()), null), sound, Arrays.copyOfRange(data, 44, data.length));
        }
    }

    /** The movie list's done on clips A (2 s) and B (3 s) of a fresh edit: PreviewActivity's intent. */
    public static Intent previewOfTwoClips(Application app, boolean audio) throws Exception {
        // The permission, a fresh edit and the media store come before the clips, since make
        // inserts through the resolver.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        EditData.reset(app);
        registerMediaStore(app);
        String a = make(app, "A.MP4", 60, 320, 240, xml(60, 320, 240, "start"), audio);
        String b = make(app, "B.MP4", 90, 320, 240, xml(90, 320, 240, "start"), audio);
        // select_items lists both clip paths, each as a NamedRange with zero start and end.
        return new Intent(app, PreviewActivity.class).putParcelableArrayListExtra("select_items",
                new ArrayList<>(Arrays.asList(new NamedRange(a, 0, 0), new NamedRange(b, 0, 0))));
    }

    public static void registerMediaStore(Context context) {
        // Each call installs a new HostMediaStore with an empty table under "media", replacing any
        // earlier one.
        Robolectric.setupContentProvider(HostMediaStore.class, "media");
        // Marks the app's external files directory as mounted storage.
        ShadowEnvironment.setExternalStorageState(context.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
    }
}
