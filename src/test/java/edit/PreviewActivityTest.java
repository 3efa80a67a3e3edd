/*
 * Starts the edit screen the two ways the app hands it clips, picked ranges under "select_items"
 * and shared paths with ACTION_EDIT, and checks the clips load. twoClips resets the shared
 * EditData, grants the media permission and makes two clips registered in the media store. Loading
 * runs off the main thread, so each test polls with short sleeps and looper drains until two clips
 * are in.
 */
package edit;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.album.ThumbnailFragment;
import app.movie.core.MediaUtils;
import app.movie.core.NamedRange;
import edit.data.EditData;
import host.ShadowDetachableFd;
import host.TestClips;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The edit screen as the movie list starts it (same sandbox as EditHistoryTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDetachableFd.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {
    /** Two picked clips load and fill the clip strip in pick order, ahead of the add tile (id -2). */
    @Test
    public void pickedClipsFillTheStrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] clips = twoClips(app);
        String a = clips[0], b = clips[1];
        // B is picked before A, so the expected strip order shows pick order and not name order.
        Intent intent = new Intent(app, PreviewActivity.class).putParcelableArrayListExtra("select_items",
                new ArrayList<>(Arrays.asList(new NamedRange(b, 0, 0), new NamedRange(a, 0, 0))));
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        List<String> strip = new ArrayList<>();
        // Polls up to 200 times; the list is rebuilt on each pass from the adapter's current
        // items.
        for (int i = 0; i < 200 && strip.size() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            ThumbnailFragment fragment = activity.trackListFragment;
            strip.clear();
            if (fragment != null && fragment.adapter != null) {
                for (app.album.ThumbnailAdapter.ThumbnailItem item : fragment.adapter.items) {
                    // Negative ids, such as the add tile's -2, are left out.
                    if (item.id >= 0) {
                        strip.add(new File(item.path).getName());
                    }
                }
            }
        }
        // A loaded clip may stand in the strip as its local remux, named by the SHA-1 of the source.
        assertEquals(2, strip.size());
        // Either name is accepted: the source's own, or the remux's SHA-1 name.
        assertTrue(strip.get(0), strip.get(0).equals("B.MP4") || strip.get(0).equals(MediaUtils.sha1Hex(b) + ".mp4"));
        assertTrue(strip.get(1), strip.get(1).equals("A.MP4") || strip.get(1).equals(MediaUtils.sha1Hex(a) + ".mp4"));
    }

    /** Clips shared into the edit screen load; the players that read their lengths are released. */
    @Test
    public void sharedClipsLoadAndReleaseTheirLengthReaders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] clips = twoClips(app);
        String a = clips[0], b = clips[1];
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer the screen creates, so their final states can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (String path : Arrays.asList(a, b)) {
            // Registers a length for each path (2000 and 3000 ms); ShadowMediaPlayer rejects a
            // data source it has no media info for.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(path)), null),
                    new ShadowMediaPlayer.MediaInfo(path.equals(a) ? 2000 : 3000, 0));
        }
        Intent intent = new Intent(app, PreviewActivity.class).setAction(Intent.ACTION_EDIT)
                .putStringArrayListExtra("extra_shared_file_path", new ArrayList<>(Arrays.asList(a, b)));
        Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        for (int i = 0; i < 200 && EditData.getInstance(app).getClipFiles().size() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, EditData.getInstance(app).getClipFiles().size());
        // One player per shared clip, each left in END, the state after release().
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    /** A fresh edit with the media permission and two camera clips, A (2 s) and B (3 s): their paths. */
    static String[] twoClips(Application app) throws Exception {
        // Granted first, since the clips are read through the media store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // Clears the shared EditData so clips from an earlier test do not count toward the two.
        EditData.reset(app);
        TestClips.registerMediaStore(app);
        return new String[] {TestClips.make(app, "A.MP4", 60, 320, 240, TestClips.xml(60, 320, 240, "start")),
                TestClips.make(app, "B.MP4", 90, 320, 240, TestClips.xml(90, 320, 240, "start"))};
    }
}
