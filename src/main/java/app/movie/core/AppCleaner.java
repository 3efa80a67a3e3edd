/*
 * Runs a device check once and records the result in the default shared preferences, with the
 * largest H.264 encoder size, for the splash screen to read later; clean just repeats that check.
 * The static GL probe check makes a GLES 3 context current on the default display and stores the
 * display and pbuffer on the instance passed in. compareVersion turns a version string into a
 * sign. The other helpers read free storage space and store single booleans.
 */
package app.movie.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import logging.Logger;

/**
 * Device checks run at start-up and storage helpers. checkStatus stores what the splash screen
 * reads on later launches: spec_check (1 OK, 2 rooted device, 3 unsecured app, 4 app under a
 * debugger, 5 outdated system), device_build_id, app_version and the largest H.264 encoder size.
 * Code 3 is never given: nothing in the app tells what makes an app unsecured.
 */
public final class AppCleaner {

    /** Results of the last GL capability check (GlCapabilityChecker). */
    public static boolean extensionSupported;
    public static boolean versionSupported;

    /** The EGL display and pbuffer surface of a GL capability check. */
    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLSurface surface = EGL14.EGL_NO_SURFACE;

    /**
     * isRooted checks these fixed locations. A file at any one of them counts as rooted, whatever
     * it holds.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su"};

    /**
     * Runs the device check and stores its result. It may run off the UI thread.
     */
    public static int checkStatus(Context context) {
        // The checks run in order and the first match wins. A rooted device with a debugger
        // attached still gets 2, and 1 remains only when no check matches.
        int status = 1;
        if (isRooted()) {
            status = 2;
        } else if (Debug.isDebuggerConnected()) {
            status = 4;
        } else if (Build.VERSION.SDK_INT < context.getApplicationInfo().minSdkVersion) {
            // Reached only when the running API level is below the manifest's minSdkVersion, for
            // example API 21 on an app that declares 23.
            status = 5;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("spec_check", status);
        // Build.DISPLAY is the system build string, kept with the result of this check.
        editor.putString("device_build_id", Build.DISPLAY);
        editor.putString("app_version", "1.2.3");
        // The codec scan runs on every check, after the status is settled. Its two bounds are
        // stored as separate ints.
        int[] size = maxEncoderSize();
        editor.putInt("encoder_width_support", size[0]);
        editor.putInt("encoder_height_support", size[1]);
        // commit writes synchronously, so the values are stored before the status is returned,
        // even when this runs off the UI thread; apply would return before the write finishes.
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
        // StatFs reads the file system that holds the external storage directory.
        // getAvailableBytes counts only the blocks apps may use, so it can be lower than the raw
        // free space.
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    /**
     * Makes a GLES 3 context current on a 1x1 pbuffer of the default display, so GL strings can be read.
     */
    public static void check(AppCleaner cleaner) throws IOException {
        // Each EGL handle is written into the instance as soon as it exists, so after an
        // IOException the instance holds whatever was obtained before the failure.
        cleaner.display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // EGL_NO_DISPLAY is tested first so eglInitialize never receives it. On success,
        // version[0] and version[1] receive the EGL major and minor numbers.
        if (cleaner.display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(cleaner.display, version, 0, version, 1)) {
            throw new IOException("eglInitialize failed");
        }
        int[] attribs = {EGL14.EGL_RENDERABLE_TYPE, 0x40 /* EGL_OPENGL_ES3_BIT */, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one config. A successful call with count 0 means no config has both the
        // ES 3 renderable bit and pbuffer support.
        if (!EGL14.eglChooseConfig(cleaner.display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IOException("eglChooseConfig failed");
        }
        // The context is only a local variable, so after the check it is reachable through EGL's
        // current-context state, not through a field.
        EGLContext context = EGL14.eglCreateContext(cleaner.display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        // A 1x1 pbuffer is the smallest off-screen surface that lets the context be made current
        // without any window.
        cleaner.surface = EGL14.eglCreatePbufferSurface(cleaner.display, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        // The || chain stops at the first failed test, so eglMakeCurrent runs only when the
        // context and surface were both created.
        if (context == EGL14.EGL_NO_CONTEXT || cleaner.surface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(cleaner.display, cleaner.surface, cleaner.surface, context)) {
            throw new IOException("eglMakeCurrent failed");
        }
    }

    /**
     * Compares a "major.minor" GL version with the 3.0 the GL programs need (they call GLES30):
     * below gives -1, equal 0, above 1.
     */
    public static int compareVersion(String version) {
        // Splits on literal dots after trimming. "3.2" gives 3 and 2, so 1; "2.0" gives -1; a bare
        // "3" takes minor 0 and gives 0. A third part, as in "3.1.4", is ignored, and a part that
        // is not a plain integer makes parseInt throw NumberFormatException.
        String[] parts = version.trim().split("\\.");
        int major = Integer.parseInt(parts[0]);
        int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        // Minor decides only when major equals 3, so "4.0" gives 1 without looking at minor.
        return major != 3 ? Integer.compare(major, 3) : Integer.compare(minor, 0);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        // apply queues the write and returns at once, unlike the commit in checkStatus.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Stops at the first path that exists.
     */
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
        // Starts at 0 x 0, so the result stays 0 when no encoder supports video/avc.
        int[] size = {0, 0};
        // REGULAR_CODECS lists only codecs meant for regular use, leaving out tunneled and
        // secure-only ones.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // MIME types are compared ignoring case.
                if (type.equalsIgnoreCase("video/avc")) {
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    if (caps != null) {
                        // Width and height maxima are taken separately, so they can come from
                        // different encoders: one at 4096x2160 and one at 1920x4096 give
                        // 4096x4096.
                        size[0] = Math.max(size[0], caps.getSupportedWidths().getUpper());
                        size[1] = Math.max(size[1], caps.getSupportedHeights().getUpper());
                    }
                }
            }
        }
        return size;
    }
}
