package jp.co.draratro.imagingedgemobile.movie.movielist;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.album.MovieListFragment;
import app.settings.AppMode;
import app.video.VideoItem;
import host.HostMediaStore;
import host.ShadowDetachableFd;
import jp.co.draratro.imagingedgemobile.movie.view.activity.MovieListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The movie list as the home screen starts it, over a host whose media store holds a partner's
 * clips. The partner is installed but not trusted, so its folder comes from the path an earlier
 * trusted run left in DATA_SHARE.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = ShadowDetachableFd.class)
public class MovieListActivityTest {
    static final long DAY = 24L * 3600 * 1000;
    Application app;
    HostMediaStore media;
    File root;
    File folder;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = new File(app.getExternalFilesDir(null).getPath().replaceFirst("Android/data/.*", ""));
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        media = HostMediaStore.install();
        folder = new File(root, "DCIM/100MSDCF");
        folder.mkdirs();
    }

    /** The partner is installed and its last saved path is kept, as a trusted run leaves it. */
    void partnerFolder() {
        PackageInfo info = new PackageInfo();
        info.packageName = AppMode.ImagingEdgeMobile.getPackageName();
        info.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(info);
        app.getSharedPreferences("DATA_SHARE", 0).edit().putString("LATEST_SAVING_PATH", folder.getPath())
                .putString("LATEST_SAVING_PATH_APP", info.packageName).commit();
    }

    File clip(String name, long dateTaken, long durationMs) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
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
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            MovieListFragment page = page(activity, 0);
            if (page.progressBar != null && page.progressBar.getVisibility() != View.VISIBLE) {
                break;
            }
            Thread.sleep(20);
        }
        return activity;
    }

    static MovieListFragment page(MovieListActivity activity, int i) {
        return activity.pagerAdapter.getMovieFragment(activity.viewPager, i);
    }

    @Test
    public void partnerClipsShowUnderDateHeaders() throws Exception {
        partnerFolder();
        File a = clip("C0001.MP4", 10 * DAY, 5000);
        File b = clip("C0002.MP4", 10 * DAY + 60000, 7000);
        File c = clip("C0003.MP4", 12 * DAY, 9000);
        MovieListActivity activity = start(newEdit());
        List<Object> items = page(activity, 0).adapter.items;
        assertEquals(5, items.size());
        assertTrue(items.get(0) instanceof String);
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), Arrays.asList(((VideoItem) items.get(1)).title, ((VideoItem) items.get(2)).title));
        assertTrue(items.get(3) instanceof String);
        assertEquals(c.getPath(), ((VideoItem) items.get(4)).title);
        assertEquals(View.INVISIBLE, page(activity, 0).emptyView.getVisibility());
        assertEquals(View.VISIBLE, page(activity, 1).emptyView.getVisibility());
    }

    @Test
    public void withoutTrustedOrInstalledPartnerTheListIsEmpty() throws Exception {
        clip("C0001.MP4", 10 * DAY, 5000);
        app.getSharedPreferences("DATA_SHARE", 0).edit().putString("LATEST_SAVING_PATH", folder.getPath())
                .putString("LATEST_SAVING_PATH_APP", AppMode.ImagingEdgeMobile.getPackageName()).commit();
        MovieListActivity activity = start(newEdit());
        assertEquals(View.VISIBLE, page(activity, 0).emptyView.getVisibility());
        assertEquals(0, page(activity, 0).adapter.items.size());
    }
}
