/*
 * Exercises exporting an edit end to end under Robolectric, with the shadows listed in Config
 * carrying frames from decoders to the encoder unchanged. Before each test, two clips are loaded
 * into a PreviewActivity, its preview surface is brought up by hand, trim and speed edits are
 * saved, and the media extractor is given each clip's marked samples. Tests tap the export button
 * and a quality, then poll the main looper with waitFor until the export thread's effects show.
 * The After method waits until no export thread is left.
 */
package jp.co.draratro.imagingedgemobile.movie.export;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.movie.core.EditorConfig;
import app.movie.core.FilePaths;
import edit.data.EditData;
import host.HostMediaStore;
import host.ShadowDetachableFd;
import host.ShadowTimedMediaExtractor;
import host.SurfaceLink;
import host.TestClips;
import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.activity.ExportPreviewActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Export from the edit screen's export button (EditToolsTest's two clips; ExportTaskTest's host:
 * samples marked with their clip and index pass codecs and surfaces unchanged, the muxer writes them raw).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDetachableFd.class, ShadowTimedMediaExtractor.class, SurfaceLink.Codec.class,
        SurfaceLink.Texture.class, SurfaceLink.Egl.class, SurfaceLink.EglExt.class})
public class ExportFlowTest {
    // Both fields are set afresh before each test; every tap and check goes through preview.
    Application app;
    PreviewActivity preview;

    @Before
    public void loadTwoClipsAndEdit() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Intent intent = TestClips.previewOfTwoClips(app, false);
        preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        EditData edit = EditData.getInstance(app);
        // Clips load in the background, so the test waits until both are in the edit.
        waitFor(() -> edit.getClipFiles().size() == 2);
        // The host's GL thread: the preview surface comes up (EditToolsTest.surface).
        PreviewRenderer renderer = preview.playerFragment.previewView.renderer;
        // The view's size is set before the renderer's callbacks, which run here on the test
        // thread in place of a GL thread.
        preview.playerFragment.previewView.surfaceWidth = 320;
        preview.playerFragment.previewView.surfaceHeight = 240;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 240);
        idle();
        // As the tools save them: A keeps 0.5-1.5 s, B plays 1-2 s at half speed.
        edit.addTrimAction(0, 0, 500, false);
        edit.addTrimAction(0, 1500, 2000, false);
        edit.setPlayRate(1, 1000, 2000, 0.5f, false);
        // Recomputes the total length after the edits have changed it.
        preview.controlFragment.computeTotalDuration();
        // Host: the encoder takes 1920x1920, 400 MB are free, the extractor knows each clip's samples.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("encoder_width_support", 1920)
                .putInt("encoder_height_support", 1920).commit();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        for (int clip = 0; clip < 2; clip++) {
            EditData.ClipFile file = edit.getClipFiles().get(clip);
            MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
            // At 122880 bit/s, ShadowTimedMediaExtractor times each 512-byte sample as one frame
            // at 30 fps.
            video.setInteger(MediaFormat.KEY_BIT_RATE, 512 * 8 * 30);
            MediaFormat audio = MediaFormat.createAudioFormat("audio/raw", 8000, 2);
            audio.setInteger(MediaFormat.KEY_BIT_RATE, 8000 * 2 * 16);
            // Registers tracks under the clip's URI and the WAV file's URI, which must equal the
            // data sources the app opens. A gets 60 video samples and 125 audio samples, B gets 90
            // and 188, each marked by clip and index.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, file.uri, null), video, ExportTaskTest.samples(clip, 60 + 30 * clip, 'V'));
            Uri wav = Uri.fromFile(new File(file.gyroData.getCurrentXmlData()));
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, wav, null), audio, ExportTaskTest.samples(clip, 125 + 63 * clip, 1));
        }
    }

    /** Export button, high quality: the edited samples are saved in Movies and the export preview opens on them. */
    @Test
    public void exportsTheEditIntoMoviesAndOpensItsPreview() throws Exception {
        exportWith(R.id.textVERRESOLUTION);
        waitFor(() -> preview.exportProgressFragment.progressBar != null && preview.exportProgressFragment.progressBar.getProgress() > 0);
        // Progress counts milliseconds of the edited movie. A keeps 1000. B plays its first second
        // as 1000, its slowed second as 2000 and its last second as 1000. That is 5000 in all.
        assertEquals(5000, preview.exportProgressFragment.progressBar.getMax());
        // Waits until the saved file's export preview is started for a result.
        waitFor(() -> shadowOf(preview).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(ExportPreviewActivity.class.getName(), started.getComponent().getClassName());
        File saved = new File(started.getStringExtra("EXPORT_PATH"));
        assertEquals(new File(FilePaths.moviesAddOnDir), saved.getParentFile());
        // The percentage text must be announced as text that ends in a space, digits and a percent
        // sign.
        assertTrue(String.valueOf(preview.exportProgressFragment.percentText.getContentDescription()).matches(".* \\d+%"));
        // Published in the media store (no longer pending), with the edited samples.
        Uri movies = MediaStore.Video.Media.getContentUri("external_primary");
        byte[] out;
        // Finds the row by file name; is_pending 0 means the export marked the row published.
        try (Cursor row = app.getContentResolver().query(movies, new String[]{"_id", "is_pending"},
                "_display_name = ?", new String[]{saved.getName()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(0, row.getInt(1));
            // Reading goes through HostMediaStore.openFile, which opens the file the row names.
            try (InputStream in = app.getContentResolver().openInputStream(ContentUris.withAppendedId(movies, row.getLong(0)))) {
                out = in.readAllBytes();
            }
        }
        StringBuilder frames = new StringBuilder();
        StringBuilder expected = new StringBuilder();
        // Scans the output in 512-byte steps. A block whose third byte is V is a video sample,
        // with the clip in its first byte and the frame index in its second, read unsigned. Any
        // other block adds nothing.
        for (int i = 0; i + 512 <= out.length; i += 512) {
            frames.append(out[i + 2] == 'V' ? out[i] + ":" + (out[i + 1] & 0xff) + " " : "");
        }
        // Video: A's frames from 0.5 s through 1.5 s, then all of B's (its slowed part only lasts longer).
        for (int k = 15; k <= 135; k++) {
            expected.append(k <= 45 ? "0:" + k : "1:" + (k - 46)).append(' ');
        }
        assertEquals(expected.toString(), frames.toString());
        // With the export finished, the edit screen is back in preview mode.
        assertTrue(preview.isPreviewMode);
    }

    /** Each quality the encoder can't take is refused, and so is an export the free space can't hold. */
    @Test
    public void refusesQualityAndSpace() throws Exception {
        // The encoder takes the lower quality's size of the crop type only.
        EditorConfig.Size low = EditorConfig.SizeProvider.getSizes(1)[EditData.getInstance(app).cropType - 1];
        // Allowing only that size makes the high quality too large for the encoder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("encoder_width_support", low.getWidth())
                .putInt("encoder_height_support", low.getHeight()).commit();
        exportWith(R.id.textVERRESOLUTION);
        // The high quality is refused with the export-failed message.
        assertEquals(app.getString(R.string.msg_export_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Free space drops to 1000 blocks, and the lower quality's refusal message mentions GB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1000, 1000);
        exportWith(R.id.textVERBITRATE);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("GB"));
        assertTrue(preview.isPreviewMode);
        // No progress fragment was ever created, so no export ran.
        assertEquals(null, preview.exportProgressFragment);
    }

    /** Cancel on the progress bar, confirmed: the preview comes back and no file is left. */
    @Test
    public void cancelLeavesNoFile() throws Exception {
        exportWith(R.id.textVERBITRATE);
        // The cancel button exists once the progress fragment has built its views.
        waitFor(() -> preview.exportProgressFragment.cancelButton != null);
        preview.exportProgressFragment.cancelButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.wrd_Cancel_Message), shadowOf(confirm).getMessage());
        // Kept to check that the player fragment is replaced rather than reused.
        Object player = preview.playerFragment;
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both threads stop; the last one puts the player back (PreviewResumeRunnable).
        waitForExportThreads();
        idle();
        assertTrue(preview.playerFragment != player);
        assertTrue(preview.isPreviewMode);
        // The temporary output file is gone along with the export.
        assertFalse(new File(preview.exportTask.videoOutput).exists());
        assertEquals(0, savedMovies());
    }

    /** The media store takes no writes (storage full): the failure puts the preview back, and nothing is saved. */
    @Test
    public void failedSaveRestoresThePreview() throws Exception {
        // Replaces the media store under "media" with a FullStore, which also starts from an empty
        // table.
        Robolectric.setupContentProvider(FullStore.class, "media");
        exportWith(R.id.textVERRESOLUTION);
        // The export runs on other threads, so the test polls until the progress fragment is gone
        // and preview mode is back.
        waitFor(() -> preview.isPreviewMode && preview.getSupportFragmentManager().findFragmentById(R.id.edit_export_progress) == null);
        assertFalse(new File(preview.exportTask.videoOutput).exists());
        assertEquals(0, savedMovies());
        assertTrue(preview.exportButton.isShown());
    }

    /** The temp folder can't take the output file (a file stands in its place): the export fails and the preview comes back. */
    @Test
    public void unwritableTempFolderRestoresThePreview() throws Exception {
        File temp = new File(FilePaths.externalCacheDir);
        File[] left = temp.listFiles();
        // Empties the cache folder one level deep so the folder itself can be deleted and a plain
        // file created in its place; createNewFile returning true shows the path was free.
        for (File file : left == null ? new File[0] : left) {
            file.delete();
        }
        temp.delete();
        temp.getParentFile().mkdirs();
        assertTrue(temp.createNewFile());
        exportWith(R.id.textVERRESOLUTION);
        waitFor(() -> preview.isPreviewMode && preview.getSupportFragmentManager().findFragmentById(R.id.edit_export_progress) == null);
        assertTrue(preview.exportButton.isShown());
        assertEquals(0, savedMovies());
        // Removes the blocking file so the cache path can be used again.
        temp.delete();
    }

    /** Host part: a media store whose files can't be written. */
    public static class FullStore extends HostMediaStore {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every open fails, whatever the mode, while query, insert and update work as in
            // HostMediaStore.
            throw new FileNotFoundException("no space left");
        }
    }

    int savedMovies() {
        // Counts rows whose mime_type is video/mp4; rows that TestClips.make inserts carry no
        // mime_type, so they never count.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Video.Media.getContentUri("external_primary"),
                null, "mime_type = 'video/mp4'", null, null)) {
            return rows.getCount();
        }
    }

    /** No export thread outlives its test (the next test's host no longer knows this one's clips). */
    @After
    public void waitForExportThreads() throws InterruptedException {
        // Polls until no live thread has a stack frame whose text contains video.export.; a thread
        // still there after waitFor's limit fails the test. cancelLeavesNoFile also calls this
        // directly before its checks.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("video.export.")));
    }

    /** Taps the export button and then the given quality in its dialog. */
    void exportWith(int quality) throws Exception {
        // The quality view is looked up in the dialog the export button opened.
        preview.exportButton.performClick();
        preview.activeDialog.findViewById(quality).performClick();
        idle();
    }

    void idle() throws InterruptedException {
        // The real sleep gives background threads a moment, then the main looper runs every task
        // now due.
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 400 rounds of about 25 ms real time each, about 10 s, and the final check
        // turns a timeout into a failed assertion.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
