/*
 * Runs the start-up device check against a single fake H.264 encoder registered in Robolectric's
 * codec list. The check must return 1 and record the app version and the encoder's largest
 * supported size in default shared preferences. Here that size is 3840 by 2160, taken from the
 * media format the encoder is registered with.
 */
package jp.co.draratro.imagingedgemobile.movie.startup;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import app.movie.core.AppCleaner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceCheckTest {
    /** The device check passes this host and stores the largest size its H.264 encoder takes. */
    @Test
    public void checkStoresStatusAndEncoderSize() {
        // The encoder advertises this format's size, so 3840 by 2160 is what the check should find
        // as the largest it takes.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160);
        // Registered as an encoder both on the codec and on its capabilities, so a search for an
        // AVC encoder finds it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[]{android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        Application app = RuntimeEnvironment.getApplication();
        // 1 is the status this host must get for passing.
        assertEquals(1, AppCleaner.checkStatus(app));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("1.2.3", prefs.getString("app_version", null));
        // Width and height are stored as separate ints; 0 is only the default for a missing key.
        assertEquals(3840, prefs.getInt("encoder_width_support", 0));
        assertEquals(2160, prefs.getInt("encoder_height_support", 0));
    }
}
