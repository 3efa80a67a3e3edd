/*
 * Drives the EULA and open-source licence screens under Robolectric with a paused main looper, so
 * posted work runs only when the test idles it. The EULA test passes a region code through the
 * intent and checks which text is shown. The licence test idles the looper to let the text load
 * and checks where it is split. It then goes through saving: the picker intent is captured, an
 * output stream is registered for the uri the picker returns, and the result is delivered so the
 * asset copy runs. Finally the close control must finish the activity.
 */
package jp.co.draratro.imagingedgemobile.movie.startup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;

import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.activity.EulaActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.OssLicenseActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LicenseScreensTest {
    /** Austria has no own EULA text and falls back to Germany's. */
    @Test
    public void eulaShowsRegionText() {
        // AT has no EULA of its own, so the text shown must begin with the DE heading.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EulaActivity.class).putExtra("EXTRA_REGION_CODE", "AT");
        Activity activity = Robolectric.buildActivity(EulaActivity.class, intent).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.eulaTextView)).getText().toString().startsWith("END USER LICENCE AGREEMENT (DE)"));
    }

    /** The licence text is split after the Eigen marker; saving copies Eigen.zip into the picked document; close ends the screen. */
    @Test
    public void ossLicenseSplitsSavesAndCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(OssLicenseActivity.class).setup().get();
        // With the looper paused, the text load stays pending until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // The title keeps everything up to and including the Eigen marker line, and the body
        // starts right after it with a newline.
        assertTrue(((TextView) activity.findViewById(R.id.license_title)).getText().toString().endsWith("-----------\n\n\nEigen"));
        assertTrue(((TextView) activity.findViewById(R.id.license_body)).getText().toString().startsWith("\nPlaceholder notice"));

        activity.findViewById(R.id.save_eigen_source).performClick();
        // Saving starts the picker for a result; that same intent is used below to deliver the
        // answer.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The document the picker hands back (host side).
        Uri target = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AEigen.zip");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Anything the activity writes to the target uri lands in this buffer, so the copied bytes
        // can be compared with the asset.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        byte[] asset = activity.getAssets().open("Eigen.zip").readAllBytes();
        // The copy is not finished when receiveResult returns, so the test polls up to 100 times,
        // 20 ms apart (about 2 s), idling the looper each round. It stops once the buffer holds as
        // many bytes as Eigen.zip.
        for (int i = 0; i < 100 && saved.size() < asset.length; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(asset, saved.toByteArray());

        // The close control carries the font_cancel_dialog id; clicking it must finish the screen.
        activity.findViewById(R.id.font_cancel_dialog).performClick();
        assertTrue(activity.isFinishing());
    }
}
