/*
 * Static wrappers over android.util.Log with the fixed tag MovieEdit. log, trace and debug all
 * write at debug level, and critical uses Log.wtf. logGlError drains the GL error queue after an
 * operation.
 */
package logging;

import android.opengl.GLES20;
import android.util.Log;

/**
 * The app's log calls, all under one tag.
 */
public final class Logger {
    private static final String TAG = "MovieEdit";

    private Logger() {}

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void trace(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void critical(String message) {
        Log.wtf(TAG, message);
    }

    /**
     * Logs each pending GL error code after the named operation.
     */
    public static void logGlError(String operation) {
        // glGetError returns and clears one flag per call, so looping until GL_NO_ERROR drains
        // them all and none is reported against a later operation.
        for (int error = GLES20.glGetError(); error != GLES20.GL_NO_ERROR; error = GLES20.glGetError()) {
            Log.e(TAG, operation + ": glError " + error);
        }
    }
}
