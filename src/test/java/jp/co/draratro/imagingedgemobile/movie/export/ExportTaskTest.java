/*
 * Runs the audio and video export workers on two real threads over two synthetic clips and checks,
 * sample by sample, what they muxed into the output file. Each sample carries its clip and index
 * in its first two bytes and a marker in its third, so the written file reads back as ordered
 * lists. startExport builds the edit, the shared ExportTask, its encoder and muxer, and both
 * threads. waitForThreads idles the main looper until both threads end. The cancel test stops them
 * partway by setting the task's flags.
 */
package jp.co.draratro.imagingedgemobile.movie.export;

import android.app.Application;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.video.ProgressDialogFragment;
import app.video.export.AudioRangeExporter;
import app.video.export.ExportTask;
import app.video.export.VideoExportTask;
import edit.data.EditData;
import host.ShadowTimedMediaExtractor;
import host.SurfaceLink;
import jp.co.draratro.imagingedgemobile.movie.gyro.GyroData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the export threads as PreviewActivity.startExport does (PreviewActivity is not in the
 * build yet). Host: codecs pass bytes through, frames pass the surface link unchanged and the muxer
 * writes raw samples, so the output file holds the samples the export kept, in order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {host.ShadowDetachableFd.class, ShadowTimedMediaExtractor.class, SurfaceLink.Codec.class, SurfaceLink.Texture.class,
        SurfaceLink.Egl.class, SurfaceLink.EglExt.class})
public class ExportTaskTest {
    // 8 kHz 16-bit stereo: each 512-byte sample lasts 16 ms. Video: 5 fps, 512 bytes a frame.
    private static final int SAMPLE = 512;

    /** Two 4 s clips, the first trimmed to 1–3 s, the second to 0–2 s with 0.5–1 s slowed to half speed. */
    @Test
    public void exportsTheTrimmedAndRetimedRangesOfBothClips() throws Exception {
        startExport();
        waitForThreads();

        assertTrue(task.videoTrack >= 0 && task.audioTrack >= 0);
        // Each written sample by its clip and index ("-" for silence), video and audio apart.
        byte[] out = Files.readAllBytes(new File(task.videoOutput).toPath());
        List<String> frames = new ArrayList<>();
        List<String> samples = new ArrayList<>();
        // Steps through the file 512 bytes at a time. Byte 2 holds 'V' for frames and 1 for audio,
        // and 0 is read as silence. The index byte is masked with 0xff because samples stores
        // indices up to 249 as signed bytes.
        for (int i = 0; i + SAMPLE <= out.length; i += SAMPLE) {
            (out[i + 2] == 'V' ? frames : samples).add(out[i + 2] == 0 ? "-" : out[i] + ":" + (out[i + 1] & 0xff));
        }
        // Video: clip 0's frames from 1.0 s to 3.0 s, then clip 1's from 0 to 2.0 s.
        assertEquals(range(0, 5, 15) + ", " + range(1, 0, 10), String.join(", ", frames));
        // 22 frames of 200 ms, the three in the slowed part twice as long; progress follows it.
        assertEquals(5_000_000L, task.outputTimeUs);
        assertEquals(4500, progress.progressBar.getProgress());
        // Audio: clip 0's 16 ms samples from 1,008 ms through 2,992 ms (2 s); then clip 1 from its
        // start, its slowed part (from 512 ms) as silence twice as long, cut at its play time.
        assertEquals(range(0, 63, 187) + ", " + range(1, 0, 31) + ", " + String.join(", ", Collections.nCopies(61, "-"))
                + ", " + range(1, 63, 110), String.join(", ", samples));
    }

    /** Cancel as PreviewActivity.onExportCancelled does it: both threads stop and no file is left. */
    @Test
    public void cancelStopsBothThreadsAndLeavesNoFile() throws Exception {
        startExport();
        // Waits until some output time has been written, so the cancel lands while both threads
        // are running.
        while (task.outputTimeUs == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Sets the flags before deleting the file, in the cancel path's order; the threads are
        // then left to end by themselves.
        task.running = false;
        task.canceled = true;
        new File(task.videoOutput).delete();
        waitForThreads();

        assertFalse(new File(task.videoOutput).exists());
        // An output time short of the full 5,000,000 µs shows the export stopped before its end.
        assertTrue(task.outputTimeUs < 5_000_000L);
    }

    // Shared by startExport, the assertions and waitForThreads; JUnit makes a new test instance
    // per test, so nothing carries over.
    private ExportTask task;
    private ProgressDialogFragment progress;
    private Thread audio;
    private Thread video;

    /** Clips, edits and the export's start as PreviewActivity.startExport makes them. */
    private void startExport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        EditData edit = EditData.getInstance(app);
        edit.cropType = 1;
        for (int clip = 0; clip < 2; clip++) {
            File file = new File(app.getFilesDir(), "clip" + clip + ".mp4");
            // An empty file is enough, since the tracks are registered against the clip's uri by
            // addTracks.
            Files.write(file.toPath(), new byte[0]);
            GyroData gyro = new GyroData(clip, "");
            gyro.outputFlags.put(clip, false);
            EditData.ClipFile clipFile = new EditData.ClipFile(clip, file.getPath(), clip, gyro, 5.0f, 4000, false, 1, 1);
            edit.clipFiles.put(clip, clipFile);
            edit.playOrder.add(clip);
            addTracks(app, clipFile.uri, clip);
        }
        // The trims remove 0–1 s and 3–4 s from clip 0 and 2–4 s from clip 1; the 0–0 trim removes
        // nothing. The speed action halves clip 1's 500–1000 ms.
        edit.trimActions.add(new EditData.EditOperation(0, 0, 1000));
        edit.trimActions.add(new EditData.EditOperation(0, 3000, 4000));
        edit.trimActions.add(new EditData.EditOperation(1, 0, 0));
        edit.trimActions.add(new EditData.EditOperation(1, 2000, 4000));
        edit.speedActions.add(new EditData.EditOperation(1, 0.5f, 500, 1000));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        progress = new ProgressDialogFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, progress).commitNow();
        task = new ExportTask();
        task.videoOutput = new File(app.getCacheDir(), "201612151900").getPath();
        for (int i = 0; i < 2; i++) {
            EditData.EditRange range = edit.getEditRange(i);
            // When the trim overlaps the speed range, the play length is measured only up to the
            // speed range's end. Milliseconds become microseconds here.
            long end = range.overlapsSpeedRange() ? range.speedRange.end : range.trimRange.end;
            task.trimRanges.add(new ExportTask.TrimRange(range.trimRange.start * 1000L, range.trimRange.end * 1000L,
                    range.getDurationBetween(range.trimRange.start, end) * 1000L));
            if (range.overlapsSpeedRange()) {
                // The rate is kept in percent: 0.5 becomes 50.
                task.speedRanges.put(i, new ExportTask.SpeedRange(range.speedRange.start * 1000L, range.speedRange.end * 1000L, range.playRate * 100.0f));
            }
        }
        task.audioBitrate = 256000;
        task.sampleRate = 8000;
        task.channelCount = 2;
        // The encoder is configured and started before either thread runs, because
        // AudioRangeExporter gets it through the shared task.
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 2);
        task.audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        task.audioEncoder.configure(aac, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        task.audioEncoder.start();
        task.muxer = new MediaMuxer(task.videoOutput, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        audio = new Thread(new AudioRangeExporter(task, edit.getPlayOrder(), edit.getClipFiles(), edit,
                new MediaCodecList(MediaCodecList.REGULAR_CODECS)));
        video = new Thread(new VideoExportTask(task, app, 1, edit.getClipFiles(), edit.getPlayOrder(),
                new MediaCodecList(MediaCodecList.REGULAR_CODECS), edit, edit.quaternionMap, edit.rotateDegreeMap,
                edit.cropScaleMap, progress, 4500));
        audio.start();
        video.start();
    }


    private void waitForThreads() throws InterruptedException {
        // The main looper runs only when idled, so it is idled on every turn for any work the
        // threads post to it.
        while (audio.isAlive() || video.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static String range(int clip, int first, int last) {
        List<String> list = new ArrayList<>();
        for (int k = first; k <= last; k++) {
            list.add(clip + ":" + k);
        }
        return String.join(", ", list);
    }

    /** Video (5 fps) and audio tracks of a 4 s clip; each sample starts with its clip and index. */
    private static void addTracks(Application app, Uri uri, int clip) {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        // 512 bytes × 8 bits × 5 frames a second. The audio's 8000 × 2 × 16 = 256,000 bits a
        // second gives 512 bytes per 16 ms.
        video.setInteger(MediaFormat.KEY_BIT_RATE, SAMPLE * 8 * 5);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/raw", 8000, 2);
        audio.setInteger(MediaFormat.KEY_BIT_RATE, 8000 * 2 * 16);
        // 20 frames of 200 ms and 250 samples of 16 ms both span 4,000 ms.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), video, samples(clip, 20, 'V'));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), audio, samples(clip, 250, 1));
    }

    static byte[] samples(int clip, int count, int fill) {
        byte[] data = new byte[count * SAMPLE];
        // The marker fills everything first; bytes 0 and 1 of each sample are then overwritten, so
        // byte 2 keeps the marker.
        java.util.Arrays.fill(data, (byte) fill);
        for (int k = 0; k < count; k++) {
            data[k * SAMPLE] = (byte) clip;
            data[k * SAMPLE + 1] = (byte) k;
        }
        return data;
    }
}
