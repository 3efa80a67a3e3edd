/*
 * Opens the help screen under Robolectric after granting the video media permission. It then
 * checks that the preference fragment placed in the content view holds exactly two entries.
 */
package jp.co.draratro.imagingedgemobile.movie.startup;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.draratro.imagingedgemobile.movie.view.activity.HelpActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /** With the media permission granted, the help entries replace the screen's content. */
    @Test
    public void showsHelpEntriesOncePermitted() {
        // Granted before the activity is built, because the entries are expected only once the
        // permission is held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The fragment is looked up in android.R.id.content, where it replaces the activity's own
        // layout.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(2, fragment.getPreferenceScreen().getPreferenceCount());
    }
}
