package app.movie.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import java.io.File;

import logging.Logger;

/**
 * Device checks run at start-up and storage helpers. checkStatus stores what the splash screen
 * reads on later launches: spec_check (1 OK, 2 rooted device, 3 unsecured app, 4 app under a
 * debugger, 5 outdated system), device_build_id, app_version and the largest H.264 encoder size.
 * Code 3 is never given: nothing in the app tells what makes an app unsecured.
 */
public final class AppCleaner {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su"};

    /**
     * Runs the device check and stores its result. It may run off the UI thread.
     */
    public static int checkStatus(Context context) {
        int status = 1;
        if (isRooted()) {
            status = 2;
        } else if (Debug.isDebuggerConnected()) {
            status = 4;
        } else if (Build.VERSION.SDK_INT < context.getApplicationInfo().minSdkVersion) {
            status = 5;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("spec_check", status);
        editor.putString("device_build_id", Build.DISPLAY);
        editor.putString("app_version", "1.2.3");
        int[] size = maxEncoderSize();
        editor.putInt("encoder_width_support", size[0]);
        editor.putInt("encoder_height_support", size[1]);
        editor.commit();
        Logger.info("spec_check=" + status + " encoder=" + size[0] + "x" + size[1]);
        return status;
    }

    /**
     * Called when the system build changed since the last check: checks the device again.
     */
    public static void clean(Context context) {
        checkStatus(context);
    }

    /**
     * Free bytes on the shared external storage.
     */
    public static long getAvailableSpace() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    private static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Width and height upper bounds of the device's H.264 encoders; 0 when there is none.
     */
    private static int[] maxEncoderSize() {
        int[] size = {0, 0};
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc")) {
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    if (caps != null) {
                        size[0] = Math.max(size[0], caps.getSupportedWidths().getUpper());
                        size[1] = Math.max(size[1], caps.getSupportedHeights().getUpper());
                    }
                }
            }
        }
        return size;
    }
}
