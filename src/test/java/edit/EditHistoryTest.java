package edit;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import app.gyro.GyroLoadTask;
import app.movie.core.NamedRange;
import edit.data.EditData;
import host.ShadowDetachableFd;
import host.TestClips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A sandbox of its own (native graphics): FilePaths keeps the first test's folders in statics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDetachableFd.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditHistoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshEdit() {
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
        Map<Integer, EditData.ClipFile> clips = new GyroLoadTask(context, false).doInBackground(new java.util.List[] {ranges});
        assertEquals(2, clips.size());
        assertEquals(3000L, clips.get(1).durationMs);
        assertEquals(30.0f, clips.get(1).frameRate, 0.01f);
        assertEquals(90, clips.get(1).gyroData.getTotalFrameCount());
        assertEquals(640, clips.get(1).gyroData.getPrmOriginalH());
        assertTrue(new File(context.getFilesDir(), "EditFile").isDirectory());
    }

    /** The order and trims written to EditHistory.json come back when the edit is reopened. */
    @Test
    public void reopenRestoresSavedEdit() {
        EditData store = EditData.getInstance(context);
        store.setCropType(3);
        store.addFiles(new ArrayList<>(Arrays.asList(new NamedRange("/x/a.mp4", 0, 0), new NamedRange("/x/b.mp4", 0, 0))));
        for (int i = 0; i < 2; i++) {
            store.addTrimAction(i, 0L, 0L, false);
            store.addTrimAction(i, 5000L, 5000L, false);
        }
        store.addTrimAction(0, 0L, 1500L, false);
        store.setPlayOrder(Arrays.asList(1, 0));
        EditData.sInstance = new EditData();
        EditData reopened = EditData.getInstance(context);
        assertEquals(Arrays.asList(1, 0), reopened.getPlayOrder());
        assertEquals(1500L, reopened.getEditRange(0).trimRange.start);
        assertEquals(5000L, reopened.getEditRange(1).trimRange.end);
    }
}
