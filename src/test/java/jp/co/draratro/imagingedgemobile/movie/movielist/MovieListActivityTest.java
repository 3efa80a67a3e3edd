/*
 * Each test starts MovieListActivity on a host that host() prepares: mounted storage, a granted
 * video permission, 100000 free blocks, a fresh HostMediaStore and EditData, and an empty camera
 * folder. Tests fill that folder with clip(), and partnerFolder() makes it the folder the list
 * reads. start() then waits for the loader thread to fill the first page. The static helpers reach
 * into the pager, the grid, the toolbar popup and the latest alert dialog, idling the paused main
 * looper after each click so its effects land. Assertions check adapter items, started intents,
 * results and dialog messages.
 */
package jp.co.draratro.imagingedgemobile.movie.movielist;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.album.MovieListFragment;
import app.album.MoviePlayerFragment;
import app.movie.core.FilePaths;
import app.movie.core.NamedRange;
import app.settings.AppMode;
import app.video.ThumbnailLoader;
import app.video.VideoItem;
import edit.data.EditData;
import host.HostMediaStore;
import host.ShadowDetachableFd;
import host.TestClips;
import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.activity.MovieListActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.TopScreenActivity;
import media.MediaStoreHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The movie list as the home screen starts it, over a host whose media store holds a partner's
 * clips. The partner is installed but not trusted, so its folder comes from the path an earlier
 * trusted run left in DATA_SHARE. The sandbox is the edit tests' one (native graphics): the
 * native-lib stand-in loads into one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = ShadowDetachableFd.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieListActivityTest {
    /**
     * Milliseconds in a day; dateTaken values are built from it so clips fall on chosen days.
     */
    static final long DAY = 24L * 3600 * 1000;
    Application app;
    HostMediaStore media;
    File root;
    File folder;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cuts the app-specific tail from the external files directory, leaving the storage root
        // that holds DCIM.
        root = new File(app.getExternalFilesDir(null).getPath().replaceFirst("Android/data/.*", ""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // 100000 blocks total, free and available, so picks pass the storage check until a test
        // lowers them.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        media = HostMediaStore.install();
        // Resets the edit data before each test so an edit from an earlier test does not show up
        // here.
        EditData.reset(app);
        folder = new File(root, "DCIM/100MSDCF");
        folder.mkdirs();
    }

    /** The partner is installed and its last saved path is kept, as a trusted run leaves it. */
    void partnerFolder() {
        // Installs a package under the partner's name, so it counts as installed; the saved path
        // below then points the list at folder.
        PackageInfo info = new PackageInfo();
        info.packageName = AppMode.ImagingEdgeMobile.getPackageName();
        info.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(info);
        app.getSharedPreferences("DATA_SHARE", 0).edit().putString("LATEST_SAVING_PATH", folder.getPath())
                .putString("LATEST_SAVING_PATH_APP", info.packageName).commit();
    }

    static byte[] box(String type, byte[] body) {
        // Builds an ISO box: a 4-byte big-endian size that covers the 8-byte header plus the body,
        // the 4-byte type, then the body.
        return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.getBytes()).put(body).array();
    }

    File clip(String name, long dateTaken, long durationMs) throws Exception {
        // Default clip: 30 fps, 1920 × 1080, with its real-time metadata track and no extra boxes.
        return clip(name, dateTaken, durationMs, true, new byte[0], TestClips.xml(30, 1920, 1080, "start"));
    }

    /** An MP4 file as the camera writes it (TestClips.write), with or without its real-time metadata track. */
    File clip(String name, long dateTaken, long durationMs, boolean rtMeta, byte[] boxes, String xml) throws Exception {
        File file = new File(folder, name);
        TestClips.write(file, 30, 1920, 1080, false, rtMeta, boxes, xml);
        // The list finds clips through this media store row, with its date and duration.
        media.addVideo(root, file, dateTaken, durationMs);
        return file;
    }

    static Intent newEdit() {
        return new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "jp.co.draratro.imagingedgemobile.movie.view.activity.MovieListActivity");
    }

    /** Starts the screen and waits for the loader thread's albums to reach the first page. */
    static MovieListActivity start(Intent intent) throws Exception {
        ActivityController<MovieListActivity> controller = Robolectric.buildActivity(MovieListActivity.class, intent).setup();
        MovieListActivity activity = controller.get();
        // Up to 100 rounds, each advancing the paused looper 20 ms and sleeping 20 ms of real time
        // for the loader thread. It stops once the first page's progress bar exists and is hidden,
        // and returns the activity even if that never happens.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            MovieListFragment page = page(activity, 0);
            if (page.progressBar != null && page.progressBar.getVisibility() != View.VISIBLE) {
                break;
            }
            Thread.sleep(20);
        }
        return activity;
    }

    static MovieListFragment page(MovieListActivity activity, int i) {
        // Page 0 is the first tab, page 1 the second.
        return activity.pagerAdapter.getMovieFragment(activity.viewPager, i);
    }

    @Test
    public void partnerClipsShowUnderDateHeaders() throws Exception {
        partnerFolder();
        File a = clip("C0001.MP4", 10 * DAY, 5000);
        File b = clip("C0002.MP4", 10 * DAY + 60000, 7000);
        File c = clip("C0003.MP4", 12 * DAY, 9000);
        Bitmap frame = Bitmap.createBitmap(512, 288, Bitmap.Config.ARGB_8888);
        // A 512 × 288 frame at time 0 for a's uri, answered to a 512 × 512 scaled request. A
        // thumbnail 288 high shows this frame was used.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(app, MediaStoreHelper.getMediaUri(a.getPath(), false)), 0, 512, 512, frame);
        MovieListActivity activity = start(newEdit());
        // a and b share day 10 and c falls on day 12, so the items are header, a, b, header, c.
        List<Object> items = page(activity, 0).adapter.items;
        assertEquals(5, items.size());
        assertTrue(items.get(0) instanceof String);
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), Arrays.asList(((VideoItem) items.get(1)).title, ((VideoItem) items.get(2)).title));
        assertTrue(items.get(3) instanceof String);
        assertEquals(c.getPath(), ((VideoItem) items.get(4)).title);
        assertEquals(View.INVISIBLE, page(activity, 0).emptyView.getVisibility());
        // The second tab has no clips, so its empty view shows.
        assertEquals(View.VISIBLE, page(activity, 1).emptyView.getVisibility());
        // Thumbnails load off the main thread; waits up to 2 s of real time for a's bitmap to
        // reach the cache.
        for (int i = 0; i < 100 && ThumbnailLoader.getInstance().bitmapCache.get(a.getPath()) == null; i++) {
            Thread.sleep(20);
        }
        ImageView thumbnail = layout(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.album_item_thumbnail);
        assertEquals(288, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void withoutTrustedOrInstalledPartnerTheListIsEmpty() throws Exception {
        clip("C0001.MP4", 10 * DAY, 5000);
        // Same saved path and app as partnerFolder, but with no package installed the folder is
        // not listed.
        app.getSharedPreferences("DATA_SHARE", 0).edit().putString("LATEST_SAVING_PATH", folder.getPath())
                .putString("LATEST_SAVING_PATH_APP", AppMode.ImagingEdgeMobile.getPackageName()).commit();
        MovieListActivity activity = start(newEdit());
        assertEquals(View.VISIBLE, page(activity, 0).emptyView.getVisibility());
        assertEquals(0, page(activity, 0).adapter.items.size());
    }

    /** Taps the pick toggle of the first page's tile at an adapter position. */
    static void pick(MovieListActivity activity, int position) {
        pick(activity, position, R.id.album_control_toggle);
    }

    static void pick(MovieListActivity activity, int position, int button) {
        // The view holder exists only for a laid-out position, which layout ensures. Position 0 is
        // the date header, so clips start at 1.
        layout(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the first page's grid out tall enough to hold every tile. */
    static RecyclerView layout(MovieListActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = page(activity, 0).recyclerView;
        // An exact 10000-pixel height lets the grid bind every tile at once, even the 51 in
        // fiftyFirstPickIsRefused.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        return list;
    }

    @Test
    public void twoPickedClipsGoToPreviewInPickOrder() throws Exception {
        partnerFolder();
        File a = clip("C0001.MP4", 10 * DAY, 5000);
        File b = clip("C0002.MP4", 10 * DAY + 60000, 7000);
        MovieListActivity activity = start(newEdit());
        assertFalse(activity.selectToggle.isEnabled());
        // Position 2 is b and position 1 is a; the started intent lists them in pick order, not
        // list order.
        pick(activity, 2);
        pick(activity, 1);
        assertTrue(activity.selectToggle.isEnabled());
        activity.selectToggle.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<NamedRange> items = started.getParcelableArrayListExtra("select_items");
        assertEquals(Arrays.asList(b.getPath(), a.getPath()), Arrays.asList(items.get(0).name, items.get(1).name));
    }

    /** A pick larger than the free storage is refused with the shortage, as the camera's clips have their tracks. */
    @Test
    public void pickLargerThanFreeStorageIsRefused() throws Exception {
        partnerFolder();
        File a = clip("C0001.MP4", 10 * DAY, 5000);
        // Gives a's media uri a 512-byte video track, so the pick has a size to check against
        // storage.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, MediaStoreHelper.getMediaUri(a.getPath(), false), null),
                MediaFormat.createVideoFormat("video/avc", 1920, 1080), new byte[512]);
        MovieListActivity activity = start(newEdit());
        // Free and available blocks drop to 0 after the list has loaded, so the pick is allowed
        // and the refusal comes only on proceeding.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
        pick(activity, 1);
        activity.selectToggle.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The expected text replaces XX in the resource with a %5.2f format and prints 0 into it.
        assertEquals(String.format(app.getString(R.string.msg_storage_shortage).replace("XX", "%5.2f"), 0f), message(dialog()));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void deniedPermissionOffersTheAppSettings() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        MovieListActivity activity = Robolectric.buildActivity(MovieListActivity.class, newEdit()).setup().get();
        // Delivers the denial straight to the activity under request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.msg_permission_denied), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings;
        // Skips any other started intents until the app details settings intent.
        do {
            settings = shadowOf(activity).getNextStartedActivity();
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedClipsGoToPreviewOrOfferTheEditInProgress() throws Exception {
        ArrayList<String> paths = new ArrayList<>(Arrays.asList("/sdcard/DCIM/a.mp4"));
        Intent share = newEdit().setAction(Intent.ACTION_SEND).putStringArrayListExtra("extra_shared_file_path", paths);
        // With no edit history, the shared paths go on unchanged in an ACTION_EDIT intent.
        Intent started = shadowOf(start(share)).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, started.getAction());
        assertEquals(paths, started.getStringArrayListExtra("extra_shared_file_path"));

        // Once the history file exists, the same share asks about resuming, and yes sends
        // edit_file_exist as true.
        File history = new File(FilePaths.getEditHistoryPath(app));
        history.getParentFile().mkdirs();
        history.createNewFile();
        MovieListActivity activity = start(share);
        assertEquals(app.getString(R.string.msg_resume_edit), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("edit_file_exist", false));
    }

    @Test
    public void addModeReturnsThePickAsResult() throws Exception {
        partnerFolder();
        File a = clip("C0001.MP4", 10 * DAY, 5000);
        // In add mode the pick comes back as the activity's result instead of opening a new
        // screen.
        MovieListActivity activity = start(newEdit().setAction("action_add_movie").putExtra("add_movie_flag", true));
        pick(activity, 1);
        activity.selectToggle.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<NamedRange> items = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("select_items");
        assertEquals(a.getPath(), items.get(0).name);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unmountedStorageRemovesItsClips() throws Exception {
        partnerFolder();
        clip("C0001.MP4", 10 * DAY, 5000);
        MovieListActivity activity = start(newEdit());
        // Unmounting the storage root empties the list and shows the removed message.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(root)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, page(activity, 0).adapter.items.size());
        assertEquals(app.getString(R.string.msg_movies_removed), message(dialog()));
    }

    @Test
    public void dailyTaskRecordsItsDay() throws Exception {
        start(newEdit());
        shadowOf(Looper.getMainLooper()).idle();
        // Today's date in the same yyyy/MM/dd form, stored under RUN_ONCE_A_DAY in DATA_SHARE.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()),
                app.getSharedPreferences("DATA_SHARE", 0).getString("RUN_ONCE_A_DAY", null));
    }

    @Test
    public void infoButtonPlaysTheClipUntilBack() throws Exception {
        partnerFolder();
        clip("C0001.MP4", 10 * DAY, 5000);
        MovieListActivity activity = start(newEdit());
        // The tile's info control opens a player fragment in fragment_container; back removes it.
        pick(activity, 1, R.id.album_control_info);
        Fragment player = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(player instanceof MoviePlayerFragment);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    static PopupMenu menu(MovieListActivity activity) {
        // Clicks every image button in the toolbar to open its popup, then takes the latest popup
        // recorded.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(PopupMenu popup, int id) {
        // Calls the popup's listener directly with the item, as tapping it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rotateRightTurnsThePickedClip() throws Exception {
        partnerFolder();
        clip("C0001.MP4", 10 * DAY, 5000);
        MovieListActivity activity = start(newEdit());
        // Rotate right stays disabled until a clip is picked.
        assertFalse(menu(activity).getMenu().findItem(R.id.menu_rotate_right).isEnabled());
        pick(activity, 1);
        PopupMenu popup = menu(activity);
        assertTrue(popup.getMenu().findItem(R.id.menu_rotate_right).isEnabled());
        choose(popup, R.id.menu_rotate_right);
        activity.selectToggle.performClick();
        ArrayList<NamedRange> items = shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra("select_items");
        // The 90-degree turn is carried in the NamedRange's width field.
        assertEquals(90, items.get(0).width);
    }

    @Test
    public void backToTopAsksWhenClipsArePicked() throws Exception {
        partnerFolder();
        clip("C0001.MP4", 10 * DAY, 5000);
        MovieListActivity activity = start(newEdit());
        pick(activity, 1);
        choose(menu(activity), R.id.menu_back_to_top);
        assertEquals(app.getString(R.string.msg_back_to_top_confirm), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent top = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopScreenActivity.class.getName(), top.getComponent().getClassName());
        // Comparing the whole flags value means CLEAR_TOP is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, top.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherTabDropsThePick() throws Exception {
        partnerFolder();
        clip("C0001.MP4", 10 * DAY, 5000);
        MovieListActivity activity = start(newEdit());
        pick(activity, 1);
        // Moving to the second tab clears the first page's picks and disables the proceed toggle.
        activity.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity, 0).getSelectedNames().isEmpty());
        assertFalse(activity.selectToggle.isEnabled());
    }

    @Test
    public void pickOverSixtyMinutesIsRefused() throws Exception {
        partnerFolder();
        // 3,000,000 ms is 50 minutes and 700,000 ms about 11.7, over 60 together, so the second
        // pick is refused and the first stays.
        clip("C0001.MP4", 10 * DAY, 3000000);
        clip("C0002.MP4", 10 * DAY + 1, 700000);
        MovieListActivity activity = start(newEdit());
        pick(activity, 1);
        pick(activity, 2);
        assertEquals(app.getString(R.string.album_dialog_select_cannot_proceed), message(dialog()));
        assertEquals(1, page(activity, 0).getSelectedNames().size());
    }

    @Test
    public void fiftyFirstPickIsRefused() throws Exception {
        partnerFolder();
        for (int i = 0; i < 51; i++) {
            // dateTaken values 1 ms apart keep all 51 clips under one header, at positions 1 to
            // 51.
            clip(String.format("C%04d.MP4", i), 10 * DAY + i, 1000);
        }
        MovieListActivity activity = start(newEdit());
        for (int i = 1; i <= 51; i++) {
            pick(activity, i);
        }
        assertEquals(app.getString(R.string.album_dialog_select_limit_reached), message(dialog()));
        assertEquals(50, page(activity, 0).getSelectedNames().size());
    }

    /** Picks one clip and returns the refusal shown, or null when the clip was picked. */
    String refusalFor(boolean rtMeta, byte[] boxes, String xml) throws Exception {
        partnerFolder();
        clip("C0001.MP4", 10 * DAY, 5000, rtMeta, boxes, xml);
        MovieListActivity activity = start(newEdit());
        pick(activity, 1);
        // An empty selection after the pick means it was refused, and the latest dialog's message
        // is returned.
        return page(activity, 0).getSelectedNames().isEmpty() ? message(dialog()) : null;
    }

    @Test
    public void hevcClipIsRefused() throws Exception {
        // A 48-byte body that box() wraps into a 56-byte uuid box.
        byte[] profile = ByteBuffer.allocate(48).put("PROF000000000000".getBytes()).putInt(0).putInt(1)
                .putInt(20).put("VPRF".getBytes()).putLong(0).put("hvc1".getBytes()).array();
        assertEquals(app.getString(R.string.album_dialog_error_cannot_proceed), refusalFor(true, box("uuid", profile), TestClips.xml(30, 1920, 1080, "start")));
    }

    /** The profile is found past a box with the 64-bit size (as a large media data box has) and a box after it. */
    @Test
    public void hevcProfileIsFoundPastLargeBoxes() throws Exception {
        byte[] profile = ByteBuffer.allocate(48).put("PROF000000000000".getBytes()).putInt(0).putInt(1)
                .putInt(20).put("VPRF".getBytes()).putLong(0).put("hvc1".getBytes()).array();
        // A size field of 1 means a 64-bit size follows; 24 covers the 16-byte header and 8 zero
        // bytes. With the 16-byte free box and the 56-byte uuid box this fills 24 + 16 + 56 = 96
        // bytes.
        byte[] boxes = ByteBuffer.allocate(96).putInt(1).put("mdat".getBytes()).putLong(24).putLong(0)
                .put(box("free", new byte[8])).put(box("uuid", profile)).array();
        assertEquals(app.getString(R.string.album_dialog_error_cannot_proceed), refusalFor(true, boxes, TestClips.xml(30, 1920, 1080, "start")));
    }

    @Test
    public void fourKClipIsRefusedUnlessSupported() throws Exception {
        // A 3840 × 2160 clip is refused until video_4k_support is set in the default preferences.
        assertEquals(app.getString(R.string.video_dialog_refuse_cannot_proceed), refusalFor(true, new byte[0], TestClips.xml(30, 3840, 2160, "start")));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("video_4k_support", true).commit();
        assertNull(refusalFor(true, new byte[0], TestClips.xml(30, 3840, 2160, "start")));
    }

    @Test
    public void clipWithoutGyroRecordingIsRefusedUnlessDebugging() throws Exception {
        // No metadata track and "stop" in the clip's XML give pref_rt_video_refuse; the debug
        // preference lets the clip through.
        assertEquals(app.getString(R.string.pref_rt_video_refuse), refusalFor(false, new byte[0], TestClips.xml(30, 1920, 1080, "stop")));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_debug), true).commit();
        assertNull(refusalFor(false, new byte[0], TestClips.xml(30, 1920, 1080, "stop")));
    }

    @Test
    public void clipWithoutRealTimeMetadataIsRefusedUnlessDebugging() throws Exception {
        // The same missing track with "start" in the XML gives pref_rt_meta_refuse instead, and
        // debug again lets it through.
        assertEquals(app.getString(R.string.pref_rt_meta_refuse), refusalFor(false, new byte[0], TestClips.xml(30, 1920, 1080, "start")));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_debug), true).commit();
        assertNull(refusalFor(false, new byte[0], TestClips.xml(30, 1920, 1080, "start")));
    }

    @Test
    public void clipAlreadyInTheEditIsRefusedInAddMode() throws Exception {
        partnerFolder();
        File a = clip("C0001.MP4", 10 * DAY, 5000);
        EditData edit = EditData.getInstance(app);
        // Puts a's path into the current edit both as an added file and as clip 0, so add mode
        // finds it already there.
        edit.addFiles(new ArrayList<>(Arrays.asList(new NamedRange(a.getPath(), 0, 0))));
        edit.clipFiles.put(0, new EditData.ClipFile(0, a.getPath(), 0, null, 29.97f, 5000, false, 1, 1));
        MovieListActivity activity = start(newEdit().setAction("action_add_movie").putExtra("add_movie_flag", true));
        pick(activity, 1);
        assertEquals(app.getString(R.string.album_dialog_available_cannot_proceed), message(dialog()));
        assertTrue(page(activity, 0).getSelectedNames().isEmpty());
    }

    @Test
    public void clipGoneFromStorageLeavesTheList() throws Exception {
        partnerFolder();
        File a = clip("C0001.MP4", 10 * DAY, 5000);
        clip("C0002.MP4", 10 * DAY + 1, 5000);
        MovieListActivity activity = start(newEdit());
        a.delete();
        // The file and its media store row both go after the list has loaded.
        media.removeVideo(a);
        // Makes the grid rebind its tiles with the file already gone.
        page(activity, 0).adapter.notifyDataSetChanged();
        layout(activity);
        // Up to 250 rounds of 20 ms sleep and 20 ms looper time, until the items shrink from
        // header, a, b to header plus one clip.
        for (int i = 0; i < 250 && page(activity, 0).adapter.items.size() != 2; i++) {
            Thread.sleep(20); // the loader's thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(2, layout(activity).getAdapter().getItemCount());
    }
}
