/*
 * Static helpers in one class, plus small implementations of Continuation, FlagSupplier and
 * ComponentFactory on its instances. The only shared state is the lazily found dynamite loader.
 * getClassLoader calls loadContextClassLoader, which calls findOrCreateLoaderThread to locate or
 * start a GmsDynamite thread inside a dynamiteLoader thread group, and the thread and its context
 * class loader are cached in volatile statics. The other methods stand alone: sorted-array binary
 * searches, image size bounds, stream, gzip and JSON I/O, OpenGL status logging, UTC day
 * truncation, color and elevation helpers for views, and constraint-solver checks.
 */
package app.dynamite;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.opengl.GLES20;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewParent;

import com.google.android.gms.internal.measurement.u8;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import androidx.core.graphics.ColorUtils;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import app.movie.core.MediaUtils;

import jp.co.draratro.imagingedgemobile.movie.R;

import logging.Logger;

import measurement.FlagSupplier;

import overlay.ElevationOverlay;

import shape.ElevatedDrawable;

import solver.Anchor;
import solver.DependencyNode;
import solver.Widget;

public class DynamiteUtils implements Continuation, FlagSupplier, ComponentFactory {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    public static final boolean[] BOOLEAN_FLAGS = new boolean[3];
    public static final DynamiteUtils INSTANCE = new DynamiteUtils();
    public static final String[] reservedEvents = {"ad_activeview", "ad_click", "ad_exposure", "ad_query", "ad_reward", "adunit_exposure", "app_background", "app_clear_data", "app_exception", "app_remove", "app_store_refund", "app_store_subscription_cancel",
            "app_store_subscription_convert", "app_store_subscription_renew", "app_upgrade", "app_update", "ga_campaign", "error", "first_open", "first_visit", "in_app_purchase", "notification_dismiss", "notification_foreground", "notification_open",
            "notification_receive", "os_update", "session_start", "session_start_with_rollout", "user_engagement", "ad_impression", "screen_view", "ga_extra_parameter", "firebase_campaign"};
    public static final String[] adImpressionEvent = {"ad_impression"};
    public static final String[] reservedParamPrefixes = {"_aa", "_ac", "_xa", "_aq", "_ar", "_xu", "_ab", "_cd", "_ae", "_ui", "app_store_refund", "app_store_subscription_cancel",
            "app_store_subscription_convert", "app_store_subscription_renew", "_ug", "_au", "_cmp", "_err", "_f", "_v", "_iap", "_nd", "_nf", "_no", "_nr", "_ou", "_s", "_ssr", "_e", "_ai", "_vs", "_ep", "_cmp"};
    public static final String[] ecommerceEvents = {"purchase", "refund", "add_payment_info", "add_shipping_info", "add_to_cart", "add_to_wishlist", "begin_checkout", "remove_from_cart", "select_item", "select_promotion", "view_cart", "view_item", "view_item_list",
            "view_promotion", "ecommerce_purchase", "purchase_refund", "set_checkout_option", "checkout_progress", "select_content", "view_search_results"};
    /**
     * Cached result of getClassLoader; it stays null while the lookup fails, so each later call
     * tries again.
     */
    public static volatile ClassLoader classLoader = null;
    /**
     * Thread whose context class loader is read; it stays null if the main thread has no group or
     * the search throws SecurityException.
     */
    public static volatile Thread loaderThread = null;
    public static final DynamiteUtils sharedInstance = new DynamiteUtils();

    public DynamiteUtils() {
    }

    public DynamiteUtils(SwipeDismissBehavior behavior) {
        // With constant arguments the clamps evaluate to 0.1 here and 0.6 below, which become the
        // start and end alpha swipe distances.
        behavior.setStartAlphaSwipeDistance(Math.min(Math.max(0.0f, 0.1f), 1.0f));
        behavior.setEndAlphaSwipeDistance(Math.min(Math.max(0.0f, 0.6f), 1.0f));
        behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
    }

    @Override
    public Object create(ComponentContainer container) {
        // Builds the component by delegating to the analytics connector registrar's lambda with
        // the same container.
        return AnalyticsConnectorRegistrar._lambda$getComponents$0(container);
    }

    /**
     * The static synchronized modifier and the inner block lock the same class monitor, so the
     * check and the assignment happen as one step. A null result is not cached.
     */
    public static synchronized ClassLoader getClassLoader() {
        ClassLoader result;
        synchronized (DynamiteUtils.class) {
            if (classLoader == null) {
                classLoader = loadContextClassLoader();
            }
            result = classLoader;
        }
        return result;
    }

    /**
     * Returns loaderThread's context class loader, or null when no thread can be found or reading
     * the loader throws SecurityException. A GmsDynamite thread started by this class had its
     * loader set to null before start, so the result is null unless it was changed since.
     */
    public static synchronized ClassLoader loadContextClassLoader() {
        ClassLoader result = null;
        synchronized (DynamiteUtils.class) {
            if (loaderThread == null) {
                loaderThread = findOrCreateLoaderThread();
                if (loaderThread == null) {
                    return null;
                }
            }
            // This is the monitor DynamiteWaitThread.run waits on; wait releases it, so it is free
            // while that thread is parked.
            synchronized (loaderThread) {
                try {
                    result = loaderThread.getContextClassLoader();
                } catch (SecurityException e) {
                    String message = String.valueOf(e.getMessage());
                    if (message.length() != 0) {
                        "Failed to get thread context classloader ".concat(message);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Searches the main thread's thread group for a group named dynamiteLoader and creates it if
     * absent. It then searches that group for a thread named GmsDynamite and starts a
     * DynamiteWaitThread if there is none. Returns null when the main thread's group is null or a
     * SecurityException stops the search.
     */
    public static synchronized Thread findOrCreateLoaderThread() {
        Thread thread;
        ThreadGroup loaderGroup;
        synchronized (DynamiteUtils.class) {
            ThreadGroup mainGroup = Looper.getMainLooper().getThread().getThreadGroup();
            Thread result = null;
            if (mainGroup == null) {
                return null;
            }
            synchronized (Void.class) {
                try {
                    int threadIndex = 0;
                    // activeGroupCount is only an estimate; enumerate fills at most groups.length
                    // entries and also includes nested groups, so the match may be a descendant.
                    ThreadGroup[] groups = new ThreadGroup[mainGroup.activeGroupCount()];
                    mainGroup.enumerate(groups);
                    int groupIndex = 0;
                    while (true) {
                        thread = null;
                        if (groupIndex >= groups.length) {
                            loaderGroup = null;
                            break;
                        } else if ("dynamiteLoader".equals(groups[groupIndex].getName())) {
                            loaderGroup = groups[groupIndex];
                            break;
                        } else {
                            groupIndex++;
                        }
                    }
                    if (loaderGroup == null) {
                        // The new group is a child of the main thread's group, so the next call
                        // finds it by name.
                        loaderGroup = new ThreadGroup(mainGroup, "dynamiteLoader");
                    }
                    // As with groups, enumerate walks nested groups and stops when the array is
                    // full.
                    Thread[] threads = new Thread[loaderGroup.activeCount()];
                    loaderGroup.enumerate(threads);
                    while (true) {
                        if (threadIndex >= threads.length) {
                            break;
                        } else if ("GmsDynamite".equals(threads[threadIndex].getName())) {
                            thread = threads[threadIndex];
                            break;
                        } else {
                            threadIndex++;
                        }
                    }
                    if (thread == null) {
                        result = new DynamiteWaitThread(loaderGroup);
                        // Cleared before start; this is the value loadContextClassLoader later
                        // reads from the thread.
                        result.setContextClassLoader(null);
                        result.start();
                    } else {
                        result = thread;
                    }
                } catch (SecurityException e) {
                    String message = String.valueOf(e.getMessage());
                    if (message.length() != 0) {
                        "Failed to enumerate thread/threadgroup ".concat(message);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Searches the first size entries of an ascending array and returns the index of a match, or
     * the bitwise complement of the insertion point when there is none. For {1, 3, 7, 9} with size
     * 4 and value 5, mid 1 moves low to 2, mid 2 moves high to 1, and ~2 = -3 is returned, from
     * which ~(-3) recovers position 2. Size 0 gives -1, and with duplicates any matching index may
     * come back.
     */
    public static int binarySearchInts(int size, int value, int[] array) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            // The unsigned shift halves the sum correctly even if low + high overflows int.
            int mid = (low + high) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue <= value) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        return ~low;
    }

    /**
     * Same contract as binarySearchInts, but for longs and with the array passed first.
     */
    public static int binarySearchLongs(long[] array, int size, long value) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue <= value) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        return ~low;
    }

    public static int getImageSize(int size) {
        // Bounds the size with MediaUtils.clamp between 16 and 8192 and logs the result.
        int imageSize = MediaUtils.clamp(size, 16, 8192).intValue();
        Logger.debug("image_size:" + imageSize);
        return imageSize;
    }

    public static int getImgEisSize(int size) {
        // The size is doubled before the 16 to 8192 bounds are applied, so an input of 300 is
        // bounded as 600.
        int imageSize = MediaUtils.clamp((int) (size * 2 * 1.0f), 16, 8192).intValue();
        Logger.debug("img_eis_size:" + imageSize);
        return imageSize;
    }

    /**
     * Decodes the stream as UTF-8 and appends a newline after every line read, so non-empty text
     * always ends with a newline and CR LF endings become plain newlines. On IOException it logs
     * the error and returns what was read so far. The stream is closed in every case, and an empty
     * stream gives an empty string.
     */
    public static String readStreamToString(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
                sb.append('\n');
            }
        } catch (IOException e) {
            Logger.warn("convertStreamToString InputStreamReader error." + e.getLocalizedMessage());
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }

    /**
     * Only CornerFamily.CUT yields a CutCornerTreatment. Every other value, including ROUNDED,
     * yields a RoundedCornerTreatment.
     */
    public static CornerTreatment createCornerTreatment(int cornerFamily) {
        if (cornerFamily == CornerFamily.ROUNDED) {
            return new RoundedCornerTreatment();
        }
        if (cornerFamily != CornerFamily.CUT) {
            return new RoundedCornerTreatment();
        }
        return new CutCornerTreatment();
    }

    public static void checkGlError(String operation) {
        String message;
        // glGetError returns and clears one error flag per call, so several pending errors need
        // several calls before all are seen.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Logger.error("ShaderUtilLogError when ".concat(operation));
            // Codes without a case of their own, including 1283 and 1284, get the generic message,
            // and the numeric code is not logged.
            switch (error) {
                case GLES20.GL_INVALID_ENUM:
                    message = "ShaderUtilLogAn unacceptable value is specified for an enumerated argument";
                    break;
                case GLES20.GL_INVALID_VALUE:
                    message = "ShaderUtilLogA numeric argument is out of range";
                    break;
                case GLES20.GL_INVALID_OPERATION:
                    message = "ShaderUtilLogThe specified operation is not allowed in the current state";
                    break;
                case 1283:
                case 1284:
                default:
                    message = "ShaderUtilLogAn OpenGL error has occured: ";
                    break;
                case GLES20.GL_OUT_OF_MEMORY:
                    message = "ShaderUtilLogThere is not enough memory left to execute the command";
                    break;
                case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                    message = "ShaderUtilLogThe specified operation is not allowed current frame buffer";
                    break;
            }
            Logger.error(message);
        }
    }

    public static int getColor(View view, int attr) {
        return MaterialAttributes.resolveOrThrow(view.getContext(), attr, view.getClass().getCanonicalName());
    }

    /**
     * Returns midnight UTC of the calendar's day as seen in UTC. The result starts cleared, so
     * hour, minute, second and millisecond are zero, and only year, month and day are copied in. A
     * local time that already falls on the next day in UTC therefore lands on that next day.
     */
    public static Calendar truncateToDay(Calendar calendar) {
        Calendar source = copyUtcCalendar(calendar);
        Calendar result = copyUtcCalendar(null);
        result.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH), source.get(Calendar.DAY_OF_MONTH));
        return result;
    }

    /**
     * Returns a new UTC calendar holding the same instant, or a cleared one for null; the argument
     * itself is not modified.
     */
    public static Calendar copyUtcCalendar(Calendar calendar) {
        Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (calendar == null) {
            instance.clear();
        } else {
            instance.setTimeInMillis(calendar.getTimeInMillis());
        }
        return instance;
    }

    /**
     * Compresses everything readable from inputStream into a gzip file at file, in 8192-byte
     * chunks. The loop stops on the first read that returns zero or less, normally -1 at end of
     * stream, and empty input still produces a valid gzip file. The input stream is left open.
     */
    public static void gzipStreamToFile(InputStream inputStream, File file) {
        try {
            byte[] buffer = new byte[8192];
            GZIPOutputStream gzipStream = null;
            try {
                gzipStream = new GZIPOutputStream(new FileOutputStream(file));
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read > 0) {
                        gzipStream.write(buffer, 0, read);
                    } else {
                        gzipStream.finish();
                        break;
                    }
                }
            } catch (Throwable e) {
                // On failure the gzip stream is closed, with checked close errors dropped, and
                // then the original throwable is rethrown.
                if (gzipStream != null) {
                    try {
                        gzipStream.close();
                    } catch (RuntimeException closeError) {
                        throw closeError;
                    } catch (Exception ignored) {
                    }
                }
                throw e;
            }
            try {
                gzipStream.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception ignored) {
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException pass through rethrow unchanged even though
            // the method declares none, so a caller needs a broad catch to handle them.
            throw rethrow(thrown);
        }
    }

    public static boolean isDebugEnabled(Context context) {
        // Reads the debug preference from the default shared preferences; it is false when it has
        // never been set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_debug), false);
    }

    /**
     * True only when an active network exists and reports cellular or Wi-Fi transport; any other
     * transport, such as Ethernet, counts as no network.
     */
    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return true;
        }
        return false;
    }

    /**
     * Scales the color's own alpha by alphaFactor, then composites that color over background. For
     * alpha 200 and factor 0.5 the overlay alpha is Math.round(100.0) = 100; factors between 0 and
     * 1 keep it within 0 to 255.
     */
    public static int blendColor(float alphaFactor, int background, int color) {
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alphaFactor)), background);
    }

    /**
     * True only when the axis's dimension behavior equals 3, the dimension ratio is 0, and that
     * axis's match default, min and max are all 0. Orientation 0 checks the horizontal fields and
     * any other value checks the vertical ones.
     */
    public static boolean canCenterSameAxis(int orientation, Widget widget) {
        int[] behaviors = widget.dimensionBehaviors;
        if (behaviors[orientation] != 3) {
            return false;
        }
        if (widget.dimensionRatio != 0.0f) {
            return false;
        } else if (orientation == 0) {
            if (widget.horizontalMatchDefault != 0) {
                return false;
            }
            if (widget.horizontalMatchMin != 0 || widget.horizontalMatchMax != 0) {
                return false;
            }
            return true;
        } else if (widget.verticalMatchDefault != 0) {
            return false;
        } else {
            if (widget.verticalMatchMin != 0 || widget.verticalMatchMax != 0) {
                return false;
            }
            return true;
        }
    }

    @Override
    public Object then(Task task) {
        if (task.isSuccessful()) {
            return null;
        }
        task.getException();
        return null;
    }

    /**
     * Plays every animator in list together on animatorSet after inserting a placeholder at index
     * 0, which changes the caller's list.
     */
    public static void playAnimatorsTogether(AnimatorSet animatorSet, ArrayList list) {
        int size = list.size();
        long totalDuration = 0L;
        // Each child spans its start delay plus its duration: children of 100 + 300 and 0 + 250
        // give 400. An empty list gives a placeholder of 0.
        for (int i = 0; i < size; i++) {
            Animator animator = (Animator) list.get(i);
            long startDelay = animator.getStartDelay();
            totalDuration = Math.max(totalDuration, animator.getDuration() + startDelay);
        }
        // A no-op animator spanning the longest child keeps the set running that long.
        Animator placeholder = ValueAnimator.ofInt(0, 0);
        placeholder.setDuration(totalDuration);
        list.add(0, placeholder);
        animatorSet.playTogether(list);
    }

    /**
     * Logs if linking failed and, separately, whenever an info log is present. Only the first int
     * of each buffer is read.
     */
    public static void checkProgramLinkStatus(int programID) {
        IntBuffer status = IntBuffer.allocate(4);
        GLES20.glGetProgramiv(programID, GLES20.GL_LINK_STATUS, status);
        if (status.get() == 0) {
            Logger.error("ShaderUtilLogLink program ERROR!");
        }
        IntBuffer logLength = IntBuffer.allocate(4);
        GLES20.glGetProgramiv(programID, GLES20.GL_INFO_LOG_LENGTH, logLength);
        // The reported length counts the terminating null character, so 1 means an empty log.
        if (1 < logLength.get()) {
            Logger.error("ShaderUtilLogLink Error info : " + GLES20.glGetProgramInfoLog(programID));
        }
    }

    /**
     * Shader counterpart of checkProgramLinkStatus, using the compile status and the shader info
     * log.
     */
    public static void checkShaderCompileStatus(int shaderProgramID) {
        IntBuffer status = IntBuffer.allocate(4);
        GLES20.glGetShaderiv(shaderProgramID, GLES20.GL_COMPILE_STATUS, status);
        if (status.get() == 0) {
            Logger.error("ShaderUtilLogCompile Shader Error!");
        }
        IntBuffer logLength = IntBuffer.allocate(4);
        GLES20.glGetShaderiv(shaderProgramID, GLES20.GL_INFO_LOG_LENGTH, logLength);
        if (1 < logLength.get()) {
            Logger.error("ShaderUtilLogLink Error info : " + GLES20.glGetShaderInfoLog(shaderProgramID));
        }
    }

    /**
     * Replaces the list's contents with the stream's UTF-8 lines, with line terminators removed.
     * The reader is not closed, so the stream stays open for the caller. If an IOException is
     * thrown, the list keeps the lines read before the failure.
     */
    public static void readLinesInto(BufferedInputStream inputStream, ArrayList lines) throws IOException {
        lines.clear();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                return;
            }
            lines.add(line);
        }
    }

    /**
     * Disconnects and closes whichever arguments are non-null, ignoring close failures so that
     * each resource is still attempted.
     */
    public static void closeQuietly(HttpURLConnection httpURLConnection, DataOutputStream outputStream, BufferedInputStream inputStream) {
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Fixes a widget's anchors on one axis: orientation 0 uses anchors 0 and 1, and orientation 1
     * uses anchors 2 and 3. The start node sits margin after the parent's base anchor node, the
     * end node sits the widget's dimension after the start node, and both nodes get state 1.
     * widget.parent must be non-null.
     */
    public static void linkChainElements(Widget widget, int orientation, int margin) {
        int startIndex = orientation * 2;
        int endIndex = startIndex + 1;
        Anchor[] anchors = widget.anchors;
        DependencyNode startNode = anchors[startIndex].node;
        startNode.target = widget.parent.baseAnchor.node;
        startNode.offset = margin;
        startNode.state = 1;
        DependencyNode endNode = anchors[endIndex].node;
        endNode.target = startNode;
        endNode.offset = widget.getDimension(orientation);
        // The same node as endNode, reached through the anchor array.
        widget.anchors[endIndex].node.state = 1;
    }

    /**
     * When the overlay is enabled, sets the drawable's elevation to the sum of getElevation over
     * all View ancestors, not counting the view itself. onElevationChanged runs only when that sum
     * differs from the stored value.
     */
    public static void updateElevation(View view, ElevatedDrawable drawable) {
        ElevationOverlay overlay = drawable.state.overlay;
        if (overlay != null && overlay.enabled) {
            ViewParent parent = view.getParent();
            float elevation = 0.0f;
            for (; parent instanceof View; parent = parent.getParent()) {
                View parentView = (View) parent;
                elevation += parentView.getElevation();
            }
            ElevatedDrawable.DrawableState state = drawable.state;
            if (state.elevation != elevation) {
                state.elevation = elevation;
                drawable.onElevationChanged();
            }
        }
    }

    /**
     * Writes the JSON text as UTF-8 and flushes it into outputStream without closing it, so the
     * caller still owns the stream and must close it.
     */
    public static void writeJsonToStream(DataOutputStream outputStream, JSONObject payload) throws IOException {
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        bufferedWriter.write(payload.toString());
        bufferedWriter.flush();
    }

    @Override
    public Object get() {
        return u8.b.a().i();
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
