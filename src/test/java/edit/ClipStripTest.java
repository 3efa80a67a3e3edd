/*
 * Drives the edit screen under Robolectric with two generated clips (ids 0 and 1) and checks its
 * clip strip and menus: select, drag to reorder, add, copy, delete, reset and exit, plus thumbnail
 * loading and an export interrupted by the home key. Setup waits until the strip shows both clips,
 * then calls the preview renderer's surface callbacks by hand so the player starts. Tests act
 * through real views or menu actions, pump the main looper with idle, and then check strip order,
 * current index and the saved EditHistory.json text. Every dialog step goes through ok, which
 * asserts the message before pressing the positive button.
 */
package edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.album.ThumbnailAdapter;
import app.video.ThumbnailLoader;
import app.movie.core.NamedRange;
import edit.data.EditData;
import host.ShadowDetachableFd;
import host.TestClips;
import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.activity.MovieListActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.TopScreenActivity;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewSurfaceView;
import media.MediaStoreHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The edit screen's clip strip and its menus (PreviewActivityTest's setup: clips A, B). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDetachableFd.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipStripTest {
    /**
     * These three are rebuilt by loadTwoClips before every test.
     */
    Application app;
    ActivityController<PreviewActivity> controller;
    PreviewActivity preview;

    @Before
    public void loadTwoClips() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Intent intent = TestClips.previewOfTwoClips(app, false);
        // setup runs the activity through create, start and resume, so the clip load begins at
        // once.
        controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        preview = controller.get();
        // The clips load off the main thread, so this polls up to 200 times (about 5 seconds of
        // sleeps) for both to reach the strip, then idles once more for work posted after that.
        for (int i = 0; i < 200 && strip().size() < 2; i++) {
            idle();
        }
        idle();
        // No real GL thread runs here, so the surface callbacks are fired by hand to start the
        // player.
        surface();
    }

    void idle() throws InterruptedException {
        // The short sleep gives background threads time to post their results before the main
        // looper runs everything queued.
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The clips' ids in strip order (the add tile left out). */
    List<Integer> strip() {
        List<Integer> ids = new ArrayList<>();
        // A missing fragment or adapter yields an empty list, which lets the setup loop poll
        // before the strip exists.
        ThumbnailAdapter adapter = preview.trackListFragment == null ? null : preview.trackListFragment.adapter;
        for (int i = 0; adapter != null && i < adapter.items.size(); i++) {
            if (adapter.items.get(i).id != -2) {
                ids.add(adapter.items.get(i).id);
            }
        }
        return ids;
    }

    /** The host's GL thread: the preview surface comes up (starting the player) and draws a frame. */
    void surface() throws Exception {
        PreviewSurfaceView view = preview.playerFragment.previewView;
        // The view's size fields are set to the same 320x240 that onSurfaceChanged receives, so
        // both agree.
        view.surfaceWidth = 320;
        view.surfaceHeight = 240;
        // The callbacks run in the platform's order (created, changed, then a frame), with idles
        // between them so work posted by each step completes.
        view.renderer.onSurfaceCreated(null, null);
        view.renderer.onSurfaceChanged(null, 320, 240);
        idle();
        view.renderer.onDrawFrame(null);
        idle();
    }

    String history() throws Exception {
        // The whole file is read on every call, so each check sees the latest save.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "EditFile/EditHistory.json").toPath()));
    }

    /** The strip's tile at {@code position}, laid out. */
    View tile(int position) {
        RecyclerView list = preview.trackListFragment.recyclerView;
        // A RecyclerView creates no view holders until it is measured and laid out, so the list is
        // given a fixed 600x120 box before the position is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 120);
        // findViewHolderForAdapterPosition returns null for a position without a laid-out tile,
        // which makes this line throw NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void menu(int id) throws Exception {
        // Runs the toolbar item's action directly, as a tap would, without opening the menu.
        preview.secondaryToolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Clicks the navigation icon and the popup's item {@code id}. */
    void overflow(int id) throws Exception {
        // The toolbar's navigation button isn't public, so reflection fetches it by its field
        // name.
        View navigation = ReflectionHelpers.getField(preview.primaryToolbar, "mNavButtonView");
        assertTrue(navigation.isShown());
        navigation.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup shows no real view, so the item click is delivered through the shadow's
        // listener.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    /** Checks the latest dialog's message and presses its OK button. */
    void ok(int message) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is matched against the string resource before anything is pressed, so an
        // unexpected dialog fails here rather than being confirmed.
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A tap on a clip makes it current; the player's switch marks it selected. */
    @Test
    public void tapSelectsClip() throws Exception {
        // Position 1 is clip 1's tile. surface() runs again after the tap so the player can draw
        // and complete the switch.
        tile(1).performClick();
        idle();
        surface();
        assertEquals(1, preview.currentIndex);
        assertTrue(preview.trackListFragment.adapter.items.get(1).selected);
    }

    /**
     * A long press and a drag to the right puts the first clip second; the order is saved. The card holding the
     * current clip, now last, is taken out: the clip is dropped and the one before it in the order plays.
     */
    @Test
    public void dragReorders() throws Exception {
        View first = tile(0);
        RecyclerView list = preview.trackListFragment.recyclerView;
        long t = SystemClock.uptimeMillis();
        // The press lands in the middle of the first tile.
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving the looper a full second ahead lets the long-press delay elapse while the finger
        // stays down.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a long press picks the clip up
        // Ten moves of an eighth of a tile width each carry the finger 1.25 tiles to the right,
        // past the second tile's middle. An idle follows each move so the strip can swap tiles.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + i * 20, MotionEvent.ACTION_MOVE, x + i * first.getWidth() / 8f, y, 0));
            idle();
        }
        // The release happens where the last move ended, so the drop lands at the drag's end.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x + first.getWidth() * 1.25f, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(1, 0), strip());
        assertTrue(history(), history().contains("\"PlayOrder\":[1,0]"));
        // The current index stays 0 even though that clip now sits second, so it follows the clip
        // id, not the strip position.
        assertEquals(0, preview.currentIndex);
        // The card is taken to be the directory holding clip 0's file, so unmounting it affects
        // that clip only.
        File card = new File(EditData.getInstance(app).indexMap.get(0)).getParentFile();
        // An unmount broadcast for that directory plays the part of pulling the card.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
        idle();
        // Confirming the notice lets the screen drop the clip, and the surface() that follows
        // starts the remaining one.
        ok(2131820616);
        surface();
        assertEquals(Arrays.asList(1), strip());
        // The player and the activity must both point at clip 1, the only clip left.
        assertEquals(1, preview.playerFragment.currentIndex);
        assertEquals(1, preview.currentIndex);
    }

    /** Add opens the movie list in add mode; the clip it returns joins the strip after the current one. */
    @Test
    public void addLoadsReturnedClips() throws Exception {
        menu(R.id.menu_add_movie);
        ShadowActivity.IntentForResult started = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertEquals(MovieListActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("add_movie_flag", false));
        // Clip C is created only now, so only the returned result can bring it into the edit. It
        // receives id 2.
        String c = TestClips.make(app, "C.MP4", 30, 320, 240, TestClips.xml(30, 320, 240, "start"));
        // receiveResult hands the result to the activity with the request code of the intent
        // started earlier.
        shadowOf(preview).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                "select_items", new ArrayList<>(Arrays.asList(new NamedRange(c, 0, 0)))));
        // Adding shows a progress overlay while the clip loads, so this waits up to 200 idles for
        // the overlay to hide.
        for (int i = 0; i < 200 && preview.progressOverlay.getVisibility() == View.VISIBLE; i++) {
            idle();
        }
        // C takes id 2 and sits right after clip 0, the current one, which pushes clip 1 to the
        // end.
        assertEquals(Arrays.asList(0, 2, 1), strip());
        assertTrue(history(), history().contains("\"PlayOrder\":[0,2,1]"));
        assertTrue(preview.controlFragment.isVisible());
    }

    /**
     * A clip the host's retriever can't read and a file the media store doesn't know: each
     * thumbnail load, asked as the strip asks it, ends in the asker's error callback.
     */
    @Test
    public void unreadableThumbnailsReportTheirError() throws Exception {
        String broken = TestClips.make(app, "C.MP4", 30, 320, 240, TestClips.xml(30, 320, 240, "start"));
        // The retriever is told to throw for this clip's media URI, so its thumbnail load fails
        // inside the retriever.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, MediaStoreHelper.getMediaUri(broken, false)),
                new IllegalArgumentException("unreadable"));
        // D is written under the files directory without a media store entry, so a lookup for it
        // finds nothing.
        File unlisted = new File(app.getFilesDir(), "D.MP4");
        TestClips.write(unlisted, 30, 320, 240, false, true, new byte[0], TestClips.xml(30, 320, 240, "start"));
        // Counts down once per error, so both loads must report before the wait succeeds.
        CountDownLatch errors = new CountDownLatch(2);
        ThumbnailLoader.ThumbnailCallback callback = new ThumbnailLoader.ThumbnailCallback() {
            @Override
            public void onError() {
                errors.countDown();
            }

            @Override
            public void onLoaded(Bitmap bitmap, int targetSize) {
            }
        };
        ThumbnailLoader.getInstance().loadThumbnail(broken, callback, 0);
        ThumbnailLoader.getInstance().loadThumbnail(unlisted.getPath(), callback, 1);
        // The latch is awaited without idling the main looper, so the error callbacks must arrive
        // without the main looper running. The test fails after five seconds.
        assertTrue(errors.await(5, TimeUnit.SECONDS));
    }

    /**
     * A tile that the strip binds again to a clip whose thumbnail is cached (as a scrolled strip reuses its tiles)
     * keeps that clip's thumbnail when the load asked for the tile's previous clip ends.
     */
    @Test
    public void reboundTileKeepsItsClipsThumbnail() throws Exception {
        EditData data = EditData.getInstance(app);
        // The edit's clip files arrive asynchronously, so this waits up to 200 idles for both.
        for (int i = 0; i < 200 && data.clipFiles.size() < 2; i++) {
            idle();
        }
        ThumbnailLoader loader = ThumbnailLoader.getInstance();
        String a = data.indexMap.get(0), b = data.indexMap.get(1);
        for (String path : Arrays.asList(a, b)) { // the device's retriever reads each clip's first frame
            // Each clip's data source is given a frame at time 0. Removing its cached thumbnail
            // forces the next bind to load it again.
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(app, MediaStoreHelper.getMediaUri(path, false)),
                    0, 512, 512, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
            loader.bitmapCache.remove(path);
        }
        preview.trackListFragment.reload(); // the strip rebuilt from the edit's clips, as when a missing clip is dropped
        // The holder at position 0 starts a load for clip A and is kept so it can be rebound
        // below.
        ThumbnailAdapter.ThumbnailViewHolder holder = (ThumbnailAdapter.ThumbnailViewHolder) preview.trackListFragment
                .recyclerView.getChildViewHolder(tile(0));
        // Waits with plain sleeps, 10 ms up to 200 times, until both thumbnails are cached and A's
        // load is no longer pending. The main looper isn't idled, so anything A's load posted
        // there is still queued.
        for (int i = 0; i < 200 && (loader.bitmapCache.get(b) == null || loader.bitmapCache.get(a) == null
                || loader.pendingTasks.containsKey(a)); i++) {
            Thread.sleep(10);
        }
        // Rebinding the same holder to position 1 (clip B) comes before the idle that runs
        // whatever A's load posted, so a late result for A must not replace B's image.
        preview.trackListFragment.adapter.bindViewHolder(holder, 1);
        idle();
        assertNotNull(loader.bitmapCache.get(b));
        // The image must hold the very bitmap object cached for B.
        assertSame(loader.bitmapCache.get(b), ((BitmapDrawable) holder.image.getDrawable()).getBitmap());
    }

    /** Copy puts a copy of the current clip, with its trim, right after it. */
    @Test
    public void copyDuplicatesCurrentClip() throws Exception {
        // Trims clip 0 so the copy can be checked for the same trim start.
        EditData.getInstance(app).addTrimAction(0, 0, 500, false);
        menu(R.id.menu_copy_movie);
        assertEquals(Arrays.asList(0, 2, 1), strip());
        assertTrue(history(), history().contains("\"PlayOrder\":[0,2,1]"));
        // The copy receives id 2 and carries the original's trim start of 500.
        assertEquals(500, EditData.getInstance(app).getEditRange(2).trimRange.start);
    }

    /** Delete asks, then drops the selected clip; with one clip left the item is hidden. */
    @Test
    public void deleteRemovesSelectedClip() throws Exception {
        // Selecting clip 1 first makes it the clip that delete acts on.
        tile(1).performClick();
        idle();
        surface();
        menu(R.id.menu_delete_movie);
        ok(2131820741);
        assertEquals(Arrays.asList(0), strip());
        // With clip 1 gone, the current index falls back to the remaining clip 0.
        assertEquals(0, preview.currentIndex);
        assertTrue(history(), history().contains("\"PlayOrder\":[0]"));
        assertFalse(preview.secondaryToolbar.getMenu().findItem(R.id.menu_delete_movie).isVisible());
    }

    /** Reset edits asks, then undoes every trim and speed range. */
    @Test
    public void resetUndoesEdits() throws Exception {
        EditData data = EditData.getInstance(app);
        // Two trims on clip 0 and a half-speed range on clip 1 give the reset something to undo on
        // each clip.
        data.addTrimAction(0, 0, 500, false);
        data.addTrimAction(0, 1500, 2000, false);
        data.setPlayRate(1, 0, 1000, 0.5f, false);
        overflow(R.id.menu_reset_edit);
        ok(2131820757);
        assertEquals(0, data.getEditRange(0).trimRange.start);
        assertEquals(2000, data.getEditRange(0).trimRange.end);
        assertFalse(data.getEditRange(1).hasSpeedRange());
    }

    /** Exit asks, then drops the edit and goes back to the home screen. */
    @Test
    public void exitReturnsHome() throws Exception {
        overflow(R.id.menu_exit_edit);
        ok(2131820751);
        Intent home = shadowOf(preview).getNextStartedActivity();
        assertEquals(TopScreenActivity.class.getName(), home.getComponent().getClassName());
        // The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, so adding any other flag would
        // fail this check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(preview.isFinishing());
        assertFalse(new File(app.getFilesDir(), "EditFile/EditHistory.json").exists());
    }

    /** Home during an export: the receiver leaves the export view; back on screen, the notice shows. */
    @Test
    public void homeKeyDuringExport() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("encoder_width_support", 1920)
                .putInt("encoder_height_support", 1920).commit();
        // Gives external storage 1<<20 blocks as its total, free and available counts, so a
        // free-space check sees room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        preview.exportButton.performClick();
        // The key comes as the export starts (this host's export soon fails: the clips have no sound).
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // Presses a view in the active dialog, found by its resource id. Right after this the
        // screen must have left preview mode.
        preview.activeDialog.findViewById(2131296444).performClick();
        assertFalse(preview.isPreviewMode);
        idle();
        // Pausing and stopping must bring the screen back to preview mode. Restarting and resuming
        // then shows the pending notice, which ok checks and confirms.
        controller.pause().stop();
        assertTrue(preview.isPreviewMode);
        controller.restart().resume();
        ok(2131820630);
    }
}
