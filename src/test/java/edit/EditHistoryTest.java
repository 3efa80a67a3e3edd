/*
 * Checks EditData and GyroLoadTask against generated clips: loading clip metadata, keeping ids
 * when one clip fails, building the sensor state table from a late sensor start, and saving and
 * reopening EditHistory.json, including a broken save. Each test starts from EditData.reset. A
 * reopen is simulated by putting a new EditData into sInstance, so the next getInstance reads the
 * saved file again. doInBackground and the parse thread's run are called directly on the test
 * thread, and only the last test builds the activity.
 */
package edit;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import app.gyro.GyroLoadTask;
import app.movie.core.NamedRange;
import edit.data.EditData;
import host.ShadowDetachableFd;
import host.TestClips;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;
import jp.co.draratro.imagingedgemobile.movie.gyro.GyroData;
import media.MediaStoreHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sandbox of its own (native graphics): FilePaths keeps the first test's folders in statics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDetachableFd.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditHistoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshEdit() {
        // Called before every test so one test's clips and saved file don't carry into the next.
        EditData.reset(context);
    }

    /** Two camera clips load: size and rate from the file, length from the retriever, metadata cached. */
    @Test
    public void loadsTwoClips() throws Exception {
        TestClips.registerMediaStore(context);
        String a = TestClips.make(context, "A.MP4", 60, 320, 240, TestClips.xml(60, 320, 240, "start"));
        String b = TestClips.make(context, "B.MP4", 90, 640, 360, TestClips.xml(90, 640, 360, "start"));
        EditData store = EditData.getInstance(context);
        store.setCropType(3);
        ArrayList<NamedRange> ranges = new ArrayList<>(Arrays.asList(new NamedRange(a, 0, 0), new NamedRange(b, 0, 0)));
        store.addFiles(ranges);
        // Runs the task's body synchronously on the test thread. The raw List array matches
        // doInBackground's varargs parameter.
        Map<Integer, EditData.ClipFile> clips = new GyroLoadTask(context, false).doInBackground(new java.util.List[] {ranges});
        assertEquals(2, clips.size());
        // Clip B has 90 frames, so at the asserted 30 fps its length is 90 / 30 = 3 s, which is
        // 3000 ms.
        assertEquals(3000L, clips.get(1).durationMs);
        assertEquals(30.0f, clips.get(1).frameRate, 0.01f);
        assertEquals(90, clips.get(1).gyroData.getTotalFrameCount());
        // This getter returns 640, the first size passed to make for clip B.
        assertEquals(640, clips.get(1).gyroData.getPrmOriginalH());
        // The load also creates the EditFile directory under the app's files directory.
        assertTrue(new File(context.getFilesDir(), "EditFile").isDirectory());
    }

    /**
     * A reopened edit of three clips whose first has no duration in its metadata: that one is
     * reported failed, and the other two load under their own ids.
     */
    @Test
    public void reopenedEditKeepsEachClipsIdPastAFailedOne() throws Exception {
        TestClips.registerMediaStore(context);
        String a = TestClips.make(context, "A.MP4", 60, 320, 240, TestClips.xml(60, 320, 240, "start"));
        String b = TestClips.make(context, "B.MP4", 60, 320, 240, TestClips.xml(60, 320, 240, "start"));
        String c = TestClips.make(context, "C.MP4", 90, 320, 240, TestClips.xml(90, 320, 240, "start"));
        // Clip A's retriever reports no duration, which is the only difference from the other two
        // clips.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, MediaStoreHelper.getMediaUri(a, false)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, null);
        EditData store = EditData.getInstance(context);
        store.setCropType(3);
        ArrayList<NamedRange> ranges = new ArrayList<>(Arrays.asList(new NamedRange(a, 0, 0), new NamedRange(b, 0, 0), new NamedRange(c, 0, 0)));
        store.addFiles(ranges);
        store.setPlayOrder(Arrays.asList(0, 1, 2));
        GyroLoadTask task = new GyroLoadTask(context, true);
        Map<Integer, EditData.ClipFile> clips = task.doInBackground(new java.util.List[] {ranges});
        // Only id 0 fails. Ids 1 and 2 keep their own numbers instead of shifting down to fill the
        // gap.
        assertEquals(Arrays.asList(0), task.failedIds);
        // B and C keep durations that match their 60 and 90 frames: 2000 and 3000 ms.
        assertEquals(2000L, clips.get(1).durationMs);
        assertEquals(3000L, clips.get(2).durationMs);
    }

    /**
     * A sensor that starts after the others: the state table the metadata gets shows it off (2)
     * until its start and all on (1) from then on, whichever sensor it is.
     */
    @Test
    public void sensorStateTableFollowsALateStart() throws Exception {
        TestClips.registerMediaStore(context);
        // The same late start is tried on each of the four sensors in turn, and the expected
        // result is the same every time.
        for (String sensor : new String[] {"Gyroscope", "Accelerometer", "ImagerControlInformation", "LensControlInformation"}) {
            // Only the named sensor's start moves from frame 0 to frame 10; every other sensor
            // still starts at 0.
            String xml = TestClips.xml(30, 320, 240, "start").replace("<" + sensor + "Change status=\"start\" frameCount=\"0\"",
                    "<" + sensor + "Change status=\"start\" frameCount=\"10\"");
            String path = TestClips.make(context, sensor + ".MP4", 30, 320, 240, xml);
            // Each run gets an empty GyroData and its own output path in the cache, so the four
            // runs share no output.
            GyroLoadTask.MetaParseThread parse = new GyroLoadTask.MetaParseThread(new GyroData(0, ""),
                    MediaStoreHelper.getMediaUri(path, false), new File(context.getCacheDir(), sensor).getPath(), false);
            parse.run();
            // Whichever sensor is late, the table has two entries: frame 10 with state 1, then
            // frame 30 (the clip's frame count) with state 0.
            assertEquals(sensor, "[10, 30] [1, 0]", Arrays.toString(parse.frameIndices) + " " + Arrays.toString(parse.states));
        }
    }

    /** The order and trims written to EditHistory.json come back when the edit is reopened. */
    @Test
    public void reopenRestoresSavedEdit() {
        EditData store = EditData.getInstance(context);
        store.setCropType(3);
        store.addFiles(new ArrayList<>(Arrays.asList(new NamedRange("/x/a.mp4", 0, 0), new NamedRange("/x/b.mp4", 0, 0))));
        // Both clips receive the same two trim calls. The later call on clip 0 is the one whose
        // 1500 must come back as its trim start.
        for (int i = 0; i < 2; i++) {
            store.addTrimAction(i, 0L, 0L, false);
            store.addTrimAction(i, 5000L, 5000L, false);
        }
        store.addTrimAction(0, 0L, 1500L, false);
        store.setPlayOrder(Arrays.asList(1, 0));
        // Putting a fresh EditData into sInstance plays the part of a restart, so the next
        // getInstance must rebuild from the saved file.
        EditData.sInstance = new EditData();
        EditData reopened = EditData.getInstance(context);
        assertEquals(Arrays.asList(1, 0), reopened.getPlayOrder());
        assertEquals(1500L, reopened.getEditRange(0).trimRange.start);
        assertEquals(5000L, reopened.getEditRange(1).trimRange.end);
    }

    /** A saved edit whose clip lacks its trim (the load was cut short) reopens as a fresh edit: nothing of it is kept. */
    @Test
    public void brokenSavedEditReopensEmpty() {
        EditData store = EditData.getInstance(context);
        store.setCropType(3);
        store.addFiles(new ArrayList<>(Arrays.asList(new NamedRange("/x/a.mp4", 0, 0), new NamedRange("/x/b.mp4", 0, 0))));
        store.setPlayOrder(Arrays.asList(0, 1));
        // Only clip 0 gets trims and clip 1 has none, which is what makes this saved edit broken.
        store.addTrimAction(0, 0L, 0L, false);
        store.addTrimAction(0, 5000L, 5000L, false);
        EditData.sInstance = new EditData();
        EditData reopened = EditData.getInstance(context);
        // The reopened edit reports created and keeps neither play order nor trims.
        assertTrue(reopened.created);
        assertTrue(reopened.getPlayOrder().isEmpty());
        assertTrue(reopened.getTrimRanges().isEmpty());
        // A clip added afterwards is numbered from 0 again, as the only entry, and nothing of
        // a.mp4 remains in the JSON.
        reopened.addFiles(new ArrayList<>(Arrays.asList(new NamedRange("/x/c.mp4", 0, 0))));
        assertEquals(Arrays.asList(0), reopened.getPlayOrder());
        assertEquals("/x/c.mp4", reopened.indexMap.get(0));
        assertEquals(1, reopened.indexMap.size());
        assertFalse(reopened.editJson.toString().contains("a.mp4"));
    }

    /** Continuing such an edit (the clip is there) shows one notice and sets nothing up; OK drops it, result 3. */
    @Test
    public void continuingBrokenSavedEditEnds() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        TestClips.registerMediaStore(context);
        String a = TestClips.make(context, "A.MP4", 60, 320, 240, TestClips.xml(60, 320, 240, "start"));
        EditData saved = EditData.getInstance(context);
        saved.setCropType(3);
        saved.addFiles(new ArrayList<>(Arrays.asList(new NamedRange(a, 0, 0))));
        saved.setPlayOrder(Arrays.asList(0));
        EditData.sInstance = new EditData();
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(context, PreviewActivity.class).putExtra("edit_file_exist", true)).setup();
        PreviewActivity preview = controller.get();
        // Twenty rounds of sleep and idle give the screen's loading time to reach the notice.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one dialog shows, and the strip fragment is never added.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(preview.trackListFragment.isAdded());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(2131820754), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 40 && !preview.isFinishing(); i++) {
            Thread.sleep(25); // the dialog's thread runs the button
        }
        // Result code 3 and the removed EditHistory.json show that the edit was dropped.
        assertEquals(3, shadowOf(preview).getResultCode());
        assertFalse(new File(context.getFilesDir(), "EditFile/EditHistory.json").exists());
        // Destroys the activity so it doesn't outlive the test.
        controller.destroy();
    }
}
