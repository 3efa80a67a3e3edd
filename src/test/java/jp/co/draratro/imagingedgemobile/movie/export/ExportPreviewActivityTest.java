/*
 * Puts one exported movie into a host media store, opens ExportPreviewActivity on that movie's
 * absolute file path and drives it as a user would. The player reaches its prepared state only
 * after the main looper is advanced. The play toggle, the share action and a headset broadcast
 * then change its state in turn, and each state is asserted before the next step.
 */
package jp.co.draratro.imagingedgemobile.movie.export;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import host.HostMediaStore;
import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.activity.ExportPreviewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportPreviewActivityTest {
    /** The exported movie opens by its path, and Share sends its MediaStore uri; an unplugged headset pauses it. */
    @Test
    public void playsAndSharesTheExportedMovie() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        // Registers the host store under the "media" authority, so the resolver calls below reach
        // it and fileOf can map the inserted row to its backing file.
        HostMediaStore store = Robolectric.setupContentProvider(HostMediaStore.class, "media");
        File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Movie Edit add-on/202612151900.mp4");
        ContentValues values = new ContentValues();
        // Relative path and display name place the row at the same Movies location as the File
        // built above, so the uri can be found from the path the activity gets.
        values.put("relative_path", "Movies/Movie Edit add-on/");
        values.put("_display_name", movie.getName());
        Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.getContentUri("external_primary"), values);
        try (FileOutputStream out = new FileOutputStream(store.fileOf(uri))) {
            out.write(new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        }
        // MediaInfo takes a 3000 ms duration and a 1000 ms preparation delay; the one-second idle
        // below covers that delay, so the activity reads 3000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri, null), new ShadowMediaPlayer.MediaInfo(3000, 1000));

        // Only the path is passed; the uri checked at the share step has to be found from it.
        Intent intent = new Intent(app, ExportPreviewActivity.class).putExtra("EXPORT_PATH", movie.getAbsolutePath());
        ExportPreviewActivity activity = Robolectric.buildActivity(ExportPreviewActivity.class, intent).setup().get();
        // The host's player reports the movie's size (its shadow has no setter).
        ReflectionHelpers.setField(shadowOf(activity.mediaPlayer), "videoWidth", 1920);
        ReflectionHelpers.setField(shadowOf(activity.mediaPlayer), "videoHeight", 1080);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3000, activity.duration);

        activity.playToggle.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        activity.toolbar.getMenu().performIdentifierAction(R.id.menu_item_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Share paused the movie. Played again from the toggle, it pauses when the headset is unplugged.
        assertFalse(activity.mediaPlayer.isPlaying());
        activity.playToggle.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        // A state of 0 is the unplugged case; in this looper mode the broadcast arrives only when
        // the main looper is idled next.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(activity.mediaPlayer.isPlaying());
        // Pausing also sets the toggle's description back to the play label.
        assertEquals(app.getString(R.string.toggle_play), activity.playToggle.getContentDescription());
    }
}
