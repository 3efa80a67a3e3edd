/*
 * Walks the app from its launcher activity through each activity it starts, printing every screen
 * and saving the last one as a PNG. Before launch it registers a host encoder and starts a local
 * policy server, whose URL the app reads from a system property. When asked, it also writes the
 * preferences that mark the EULA and privacy policy as already agreed. Each step builds an
 * activity from the intent the previous one started, lets the paused main looper run for 10
 * simulated seconds, then takes the next started intent.
 */
package jp.co.draratro.imagingedgemobile.movie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: Robolectric creates the manifest's Application, then the launcher activity starts as
 * Android's launcher starts it, and every activity it routes to is started in turn. Each screen reached is
 * printed; the last one is saved as target/screen.png. The policy-server stand-in runs on this machine and
 * "policy.server.url" points the app at it. With -Dstart.eulaAccepted=true the host holds what an earlier run
 * left: the EULA accepted and the current privacy policy agreed for the device's region.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {
    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // The host's H.264 encoder, as a device has one; the start-up device check records its size.
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.encoder").setIsEncoder(true).setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder
                        .CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(android.media.MediaFormat.createVideoFormat("video/avc", 3840, 2160))
                        .setColorFormats(new int[]{android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        policyserver.PolicyServer server = new policyserver.PolicyServer(1);
        // Set before any activity starts, so the app finds the server's URL from its first screen
        // on.
        System.setProperty("policy.server.url", server.fetchUrlPattern());
        if (Boolean.getBoolean("start.eulaAccepted")) {
            String region = java.util.Locale.getDefault().getCountry();
            // Takes the region from the default locale's country and writes it into both
            // preference files, with the EULA and privacy-policy version 1 marked agreed.
            app.getSharedPreferences("DATA_SHARE", 0).edit().putString("SELECTED_REGION", region).commit();
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("EULA", 1)
                    .putString("eula_select_region", region).putInt("agreed_new_pp_version", 1)
                    .putString("pp_region_code", region).commit();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity last = null;
        // Stops when nothing else was started, when an intent names no component, or after
        // start.steps steps, 10 by default.
        for (int step = 0; intent != null && intent.getComponent() != null && step < Integer.getInteger("start.steps", 10); step++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("screen: " + type.getSimpleName());
            // setup runs create, start, postCreate and resume, and makes the activity visible.
            last = Robolectric.buildActivity(type, intent).setup().get();
            // Runs twenty rounds of 500 ms looper time, 10 s in all, with a 50 ms real sleep in
            // each so background threads can post their results to the main looper.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(50);
            }
            // Pops the next intent started from the application; null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (last != null) {
            View root = last.getWindow().getDecorView();
            // Measures and lays out the decor view at exactly 1080 x 1920 before drawing, so views
            // that never got a real window size still have bounds; NATIVE graphics draws real
            // pixels into the bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            // The path is relative to the working directory, and the target directory must already
            // exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png (" + last.getClass().getSimpleName() + ")");
        }
        server.stop();
    }
}
