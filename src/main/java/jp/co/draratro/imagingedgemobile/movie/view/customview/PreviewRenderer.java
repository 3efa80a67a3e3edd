package jp.co.draratro.imagingedgemobile.movie.view.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.EnumSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.album.PlaybackTickRunnable;
import app.album.ResizeViewRunnable;
import app.album.ThumbnailUpdateRunnable;
import app.album.TrackingPreviewFragment;
import util.FileNameUtils;
import org.opencv.core.CvType;
import androidx.core.util.Pair;
import util.FragmentTransactions;
import edit.data.EditData;
import app.movie.core.EditorConfig;
import app.movie.core.FrameArea;
import app.movie.core.MediaUtils;
import gl.GridProgram;
import app.gl.InvCorrectProgram;
import app.gl.LensDistortionProgram;
import app.gl.Matrices;
import app.gl.OriginVideoInputProgram;
import app.gl.SphereEisProgram;
import app.dynamite.DynamiteUtils;
import jp.co.draratro.imagingedgemobile.movie.distortion.ClippedDistortionData;
import jp.co.draratro.imagingedgemobile.movie.gyro.GyroData;
import jp.co.draratro.imagingedgemobile.movie.player.rendering.GlRenderer;
import jp.co.draratro.imagingedgemobile.movie.player.rendering.RenderingInfo;
import jp.co.draratro.imagingedgemobile.movie.trackerCSRT.TrackerCSRT;
import logging.Logger;
import playback.PlaybackController;
import media.player.CodecState;
import media.player.NativePlayer;
import surface.SurfaceCallback;
import touch.TouchDelta;
import tracking.FrameSource;
import tracking.Quaternion;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Every method that reaches the owner casts it to PreviewSurfaceView.FrameTimeProvider, and many
 * cast the view's listeners to TrackingPreviewFragment. Any owner set here must therefore
 * implement both the RendererOwner and FrameTimeProvider types, or a ClassCastException is thrown
 * on the GL thread.
 */
public final class PreviewRenderer implements GLSurfaceView.Renderer {
    /**
     * Static, so every renderer instance shares it. The frame-available callback and the
     * texture-update-and-draw blocks of onDrawFrame both hold it, so a new frame cannot be
     * announced while the previous one is being latched and drawn.
     */
    public static final Object FRAME_LOCK = new Object();
    /**
     * Static and shared. trackFrame and drawFrame set trackingReady to false under this lock and
     * call notifyAll, so a thread waiting on it wakes after each rendered frame and after a failed
     * track.
     */
    public static final Object TRACKING_LOCK = new Object();
    /**
     * Last frame of the tracked range. Together with startFrame it stays -1 when no range is set.
     * The eased tracking path in drawFrame runs only while startFrame is 0 or more and endFrame is
     * above 0.
     */
    public long endFrame;
    public GlRenderer.VertexData eisPos;
    public EditData.ClipFile clipFile;
    public int aspectMode;
    public float aspectRatio;
    /**
     * Staging copy of one RGBA frame, allocated by the frame-available callback at width × height
     * × 4 bytes. For example, 1920 × 1080 gives 8,294,400 bytes. trackFrame copies pixelBuffer
     * into it, so the two must be the same size.
     */
    public byte[] bitmapARGB;
    public boolean bdc_isStarted;
    public int captureHeight;
    public int captureWidth;
    public ClippedDistortionData clippedDistortionData;
    public Context context;
    /**
     * One-shot orientation override. The next drawFrame applies it to the trackball and then sets
     * it to null, so it takes effect for exactly one frame.
     */
    public Quaternion currentQuat;
    public float currentRoll;
    public boolean debug;
    public LensDistortionProgram distCorrectShaderAll;
    public LensDistortionProgram distCorrectShaderEis;
    public InvCorrectProgram distCorrectShaderWeak;
    /**
     * Orientation captured after each drag motion in drawFrame. finishTrackball makes targetQuat
     * point at this same object, not a copy, until drawFrame assigns a new one.
     */
    public Quaternion dragQuat;
    /**
     * True from early in drawFrame until the frame's matrix has been computed. While it is true,
     * finishTrackball defers trackballStop through stopPending instead of calling it.
     */
    public boolean drawPending;
    public final TouchDelta lastDragPoint;
    public boolean externalMode;
    public GlRenderer.VertexData focal_lensDistParam;
    public GridProgram gridRenderer;
    public GyroData gyroData;
    public int height;
    /**
     * Orientation that drawFrame restores, together with an identity pointer, on frames outside
     * the tracking window when bdc_isStarted is set.
     */
    public final Quaternion homeQuat;
    /**
     * Trackball orientation saved on each tracked frame before endTime. The ease-out starts from
     * this value.
     */
    public final Quaternion lastTrackballQuat;
    public boolean useGlFinish;
    public boolean isDrawing;
    /**
     * Orientation that drawFrame re-applies on frames with no override and no tracking window. It
     * is refreshed when a drag ends.
     */
    public Quaternion lastQuat;
    /**
     * One frame's duration in microseconds. onDrawFrame subtracts it from each texture timestamp,
     * and it stays -1 until setFrameRate runs.
     */
    public long presentationTimeOffsetUs;
    /**
     * Frame index of the last tracker call in external mode. It paces the full versus cheap
     * tracking steps and stops the same frame from being tracked twice.
     */
    public long lastTrackedFrame;
    public GlRenderer.VertexData lensDistParam;
    /**
     * Added to every frame index that is computed from a texture timestamp.
     */
    public int offsetFrameCount;
    public RendererOwner owner;
    /**
     * Accumulated drag movement that drawFrame feeds to trackballMotion. finishTrackball moves it
     * into viewDelta and zeroes it.
     */
    public TouchDelta panDelta;
    /**
     * Set by finishTrackball and cleared by the next drawFrame. While it is set, further
     * finishTrackball calls do nothing, so a drag ends once per drawn frame.
     */
    public boolean pendingTouchReset;
    /**
     * Direct buffer used for glReadPixels in trackFrame. Once the ARGB Mat exists, that Mat wraps
     * this same buffer.
     */
    public ByteBuffer pixelBuffer;
    public boolean released;
    /**
     * Cleared after a snapshot frame. drawFrame then still updates orientation state but skips
     * every GL pass.
     */
    public boolean renderEnabled;
    public RenderingInfo renderingInfo;
    public int screenHeight;
    public int screenWidth;
    public Bitmap snapshotBitmap;
    /**
     * While set, onDrawFrame skips its normal draw and takes the snapshot path instead. That path
     * draws one frame and clears the flag before reading the pixels back.
     */
    public boolean snapshotRequested;
    /**
     * Used both as frames per second in the timestamp conversion and, directly, as a number of
     * frames of slack after a tracking range ends.
     */
    public float frameRate;
    public SphereEisProgram sphereEisRenderer;
    public long startFrame;
    /**
     * Records a trackballStop that was deferred because drawFrame was running. drawFrame performs
     * it when it processes the pending touch reset.
     */
    public boolean stopPending;
    public OriginVideoInputProgram textureRenderer;
    /**
     * Last texture timestamp in nanoseconds, as returned by SurfaceTexture.getTimestamp.
     */
    public long textureTimestamp;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    /**
     * Pan orientation that the user chose. The tracking ease-in leaves it, the ease-out returns to
     * it, and it is saved as the view point.
     */
    public Quaternion targetQuat;
    /**
     * Field-of-view factor relative to the current one, so 1.0 keeps the current view. drawFrame
     * recomputes it each frame and passes it to setFrameAreas and getMc.
     */
    public float targetViewAngle;
    /**
     * When false, drawFrame clears trackingPos at the start of every frame, so the overlay box
     * only survives within a frame.
     */
    public boolean trackPanControl;
    /**
     * Requests a full track on the next external-mode frame. It stays set until trackFrame returns
     * a non-empty result.
     */
    public boolean trackPosFrame;
    public Mat tracked_source_frame_gray;
    /**
     * Normalized tracking box x, y, w, h from trackFrame. It is empty after a failed track, and
     * the box is sent to the weak correction shader only when it is non-empty.
     */
    public float[] trackingPos;
    public final TrackerCSRT trackingPredictor;
    /**
     * Starts true. It is set to false, with waiters notified, after each rendered frame and after
     * a failed track.
     */
    public boolean trackingReady;
    public boolean targetVisible;
    public FrameSource trackingResults;
    /**
     * Must be set, together with non-null trackingResults, for drawFrame to take the
     * tracked-playback branch.
     */
    public boolean tracking_frame_flag;
    public Mat tracking_source_frame_argb;
    public long videoLength;
    /**
     * Copy of panDelta taken when a drag ends. drawFrame swaps it in as panDelta so that the last
     * movement is applied once more.
     */
    public TouchDelta viewDelta;
    public int width;
    /**
     * Pointer quaternion saved on each tracked frame before endTime. The ease-out moves the
     * pointer from this value back to identity.
     */
    public final Quaternion lastPointerQuat;

    /**
     * Owner of the renderer. All of the shown code actually reaches it through the
     * FrameTimeProvider cast instead of calling getLatestPresentationTime.
     */
    public interface RendererOwner {
        long getLatestPresentationTime();
    }

    /**
     * Only sets defaults. presentationTimeOffsetUs stays -1 and frameRate 0 until setFrameRate. A zero screen
     * size makes drawFrame return early.
     */
    public PreviewRenderer(Context context) {
        // Local flag that is decided by the board check below and then copied into the field.
        boolean useGlFinish = false;
        this.width = 0;
        this.height = 0;
        this.frameRate = 0.0f;
        this.renderEnabled = true;
        this.screenWidth = 0;
        this.screenHeight = 0;
        this.videoLength = 0L;
        this.lastTrackedFrame = 0L;
        this.panDelta = new TouchDelta();
        this.lastDragPoint = new TouchDelta();
        this.viewDelta = new TouchDelta();
        this.targetViewAngle = 1.0f;
        this.presentationTimeOffsetUs = -1L;
        this.tracking_frame_flag = false;
        this.tracking_source_frame_argb = null;
        this.tracked_source_frame_gray = null;
        this.trackingPos = null;
        this.bitmapARGB = null;
        this.pixelBuffer = null;
        this.externalMode = false;
        this.trackPanControl = false;
        this.trackingResults = null;
        // One tracker instance lives for the whole renderer. It is used only for its smooth
        // interpolation in drawFrame.
        this.trackingPredictor = new TrackerCSRT();
        this.captureWidth = -1;
        this.captureHeight = -1;
        this.snapshotRequested = false;
        this.targetQuat = new Quaternion();
        this.lastPointerQuat = new Quaternion();
        this.lastTrackballQuat = new Quaternion();
        this.currentQuat = new Quaternion();
        this.homeQuat = new Quaternion();
        this.lastQuat = new Quaternion();
        this.dragQuat = new Quaternion();
        this.currentRoll = 0.0f;
        this.startFrame = -1L;
        this.endFrame = -1L;
        this.isDrawing = false;
        this.released = false;
        this.useGlFinish = false;
        this.snapshotBitmap = null;
        this.trackingReady = true;
        this.renderingInfo = new RenderingInfo(0L);
        this.clippedDistortionData = new ClippedDistortionData();
        this.offsetFrameCount = 0;
        this.bdc_isStarted = true;
        this.pendingTouchReset = false;
        this.drawPending = false;
        this.stopPending = false;
        this.context = context;
        Logger.debug("offsetFrameCount:" + this.offsetFrameCount);
        // Reads a boolean preference keyed by a string resource, stores it in debug, and creates
        // the overlay bitmap only when the preference is true. drawFrame relies on that bitmap
        // existing whenever debug is set.
        if (this.debug = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(2131820794), false)) {
            // Fixed 200 × 200 canvas. renderAreas centres the frame-area outlines on it.
            this.snapshotBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        }
        // This board needs glFinish instead of glFlush
        if (Build.BOARD.equals("msm8998") && Build.MANUFACTURER.equals("Acme")) {
            useGlFinish = true;
        }
        this.useGlFinish = useGlFinish;
        if (useGlFinish) {
            Logger.debug("use glFinish");
        }
    }

    /**
     * Rotates a touch point by the ordinal of clipFile.width. Ordinal 1 gives (y,
     * W−1−x), 2 gives (W−1−x, H−1−y), 3 gives (H−1−y, x), and any other value passes through. On
     * 1080×1920, ordinal 2 maps (0, 0) to (1079, 1919).
     */
    public final Pair<Float, Float> rotatePosition(float x, float y) {
        // The rotation comes from the ordinal of clipFile.width, so clipFile must be set before
        // any touch is mapped.
        int rotation = FileNameUtils.ordinal(this.clipFile.width);
        if (rotation != 1) {
            if (rotation != 2) {
                if (rotation == 3) {
                    // The rotated value is kept in a temporary because x is overwritten before y
                    // is computed from it. Ordinal 3 on a 1080 × 1920 screen maps (0, 0) to (1919,
                    // 0).
                    float rotated = this.screenHeight - y - 1.0f;
                    y = x;
                    x = rotated;
                }
            } else {
                x = this.screenWidth - x - 1.0f;
                y = this.screenHeight - y - 1.0f;
            }
        } else {
            float rotated = this.screenWidth - x - 1.0f;
            x = y;
            y = rotated;
        }
        return new Pair<>(x, y);
    }

    /**
     * Returns a fresh array in x, y, z, w order. setTrackballQuaternion instead takes w first, so
     * callers must not pass this array to it unchanged.
     */
    public final float[] getPanQuaternion() {
        return new float[]{this.targetQuat.x, this.targetQuat.y, this.targetQuat.z, this.targetQuat.w};
    }

    /**
     * Ends a drag at most once per drawn frame, because pendingTouchReset blocks repeats until
     * drawFrame clears it. Mid-draw, trackballStop is left to drawFrame. With saveViewPoint true the view
     * point is saved to EditData.
     */
    public final void finishTrackball(boolean saveViewPoint) {
        if (!this.pendingTouchReset) {
            // If finishTrackball is called after drawFrame has already read pendingTouchReset, the
            // deferred stop is carried out on the following frame instead.
            if (this.drawPending) {
                this.stopPending = true;
            } else {
                this.gyroData.trackballStop();
            }
            if (saveViewPoint) {
                float[] viewPoint = this.targetQuat.toArray();
                float roll = this.gyroData.getRoll();
                float currentFovTimes = this.gyroData.getCurrentFovTimes();
                // The view point is saved through the fragment's EditData for its current index.
                // Without an attached activity nothing is saved, but the drag still ends.
                PreviewSurfaceView.EventListener eventListener = ((PreviewSurfaceView.FrameTimeProvider) this.owner).getSurfaceView().eventListener;
                if (eventListener != null) {
                    TrackingPreviewFragment fragment = (TrackingPreviewFragment) eventListener;
                    if (fragment.getActivity() != null) {
                        EditData.getInstance(fragment.getActivity()).setViewPoint(roll, currentFovTimes, fragment.currentIndex, viewPoint);
                    }
                }
            }
            // A fresh TouchDelta receives the pending movement, so zeroing panDelta does not erase
            // the copy that drawFrame will replay.
            TouchDelta pendingDelta = this.panDelta;
            TouchDelta savedDelta = new TouchDelta();
            savedDelta.dx = pendingDelta.dx;
            savedDelta.dy = pendingDelta.dy;
            this.viewDelta = savedDelta;
            pendingDelta.dx = 0.0f;
            pendingDelta.dy = 0.0f;
            // targetQuat becomes the same object as dragQuat, and lastQuat takes a copy of its
            // values. drawFrame later overwrites lastQuat with the trackball orientation after the
            // final motion.
            Quaternion quaternion = this.targetQuat = this.dragQuat;
            this.pendingTouchReset = true;
            this.lastQuat.setFrom(quaternion.toArray());
        }
    }

    /**
     * Drops the tracking result the renderer follows. With recordDeletion true the clip's tracking range is
     * also recorded as deleted in EditData, as TrackingActivity records a removed range, and the
     * view point (pan, roll, FOV) is saved, as finishTrackball(true) saves it: Expend's done.
     */
    public final void clearTracking(boolean recordDeletion) {
        // Resetting startFrame and endFrame to -1 turns off the eased tracking path in drawFrame,
        // even if trackingResults were set again later without a new range.
        this.trackingResults = null;
        this.startFrame = -1L;
        this.endFrame = -1L;
        if (recordDeletion) {
            PreviewSurfaceView.EventListener eventListener = ((PreviewSurfaceView.FrameTimeProvider) this.owner).getSurfaceView().eventListener;
            if (eventListener != null) {
                TrackingPreviewFragment fragment = (TrackingPreviewFragment) eventListener;
                if (fragment.getActivity() != null) {
                    EditData editData = EditData.getInstance(fragment.getActivity());
                    EditData.EditRange range = editData.getEditRange(fragment.currentIndex);
                    // A tracking action is added only when the clip's edit range has a tracking
                    // range. The view point is saved either way.
                    if (range.hasTrackingRange()) {
                        editData.addTrackingAction(fragment.currentIndex, range.trackingRange.start, range.trackingRange.end, true);
                    }
                    editData.setViewPoint(this.gyroData.getRoll(), this.gyroData.getCurrentFovTimes(), fragment.currentIndex, getPanQuaternion());
                }
            }
        }
    }

    /**
     * Called from onSurfaceCreated with the rate returned by the fragment, unless that rate was
     * the -1 failure value.
     */
    public final void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
        // frameRate keeps the rate, and presentationTimeOffsetUs becomes one frame's duration in
        // microseconds: 30 fps gives 33333, 60 fps gives 16667. onDrawFrame subtracts it from each
        // texture time, so a frame stamped exactly one frame duration in maps to index 0. A rate
        // of 0 gives Infinity, which Math.round turns into Long.MAX_VALUE.
        this.presentationTimeOffsetUs = Math.round(1.0f / frameRate * 1000.0f * 1000.0f);
        Logger.debug("frameRate:" + this.frameRate + ", presentationTimeUsOffset:" + this.presentationTimeOffsetUs);
    }

    public final void applyTrackingPoint(int mode, float[] point) {
        // Only a four-element array sets the box. A null array, or the empty array that trackFrame
        // returns on failure, clears it to zeros with mode 0, which removes the overlay.
        if (point != null && point.length == 4) {
            this.distCorrectShaderWeak.trackingX = point[0];
            this.distCorrectShaderWeak.trackingY = point[1];
            this.distCorrectShaderWeak.trackingW = point[2];
            this.distCorrectShaderWeak.trackingH = point[3];
            this.distCorrectShaderWeak.trackingMode = mode;
            return;
        }
        this.distCorrectShaderWeak.trackingX = 0.0f;
        this.distCorrectShaderWeak.trackingY = 0.0f;
        this.distCorrectShaderWeak.trackingW = 0.0f;
        this.distCorrectShaderWeak.trackingH = 0.0f;
        this.distCorrectShaderWeak.trackingMode = 0;
    }

    /**
     * Maps a screen pixel into the range -1 to 1 about the centre, then rotates it the same way as
     * rotatePosition does. On a 1080-wide screen x = 540 gives 0 and x = 1080 gives 1. Ordinal 2
     * maps (1, 0.5) to (-1, -0.5). Y is not flipped, so the top edge maps to -1.
     */
    public final void selectTargetAt(float x, float y) {
        float normX = ((x * 2.0f) - this.screenWidth) / this.screenWidth;
        float normY = ((y * 2.0f) - this.screenHeight) / this.screenHeight;
        Pair<Float, Float> target;
        int rotation = FileNameUtils.ordinal(this.clipFile.width);
        if (rotation != 1) {
            if (rotation != 2) {
                if (rotation != 3) {
                    target = new Pair<>(normX, normY);
                } else {
                    target = new Pair<>(-normY, normX);
                }
            } else {
                target = new Pair<>(-normX, -normY);
            }
        } else {
            target = new Pair<>(normY, -normX);
        }
        this.gyroData.selectTarget(target.first, target.second);
    }

    /**
     * Uses GL calls, so it must run on the GL thread with the context current. onSurfaceCreated
     * calls it, and trackFrame calls it again after a failed track.
     */
    public final void initializeRenderers() {
        // The programs being replaced free their GL objects first.
        for (GlRenderer old : new GlRenderer[]{this.textureRenderer, this.distCorrectShaderWeak, this.distCorrectShaderEis, this.distCorrectShaderAll, this.sphereEisRenderer, this.gridRenderer}) {
            if (old != null) {
                old.destroy();
            }
        }
        this.textureRenderer = new OriginVideoInputProgram(this.context);
        this.distCorrectShaderWeak = new InvCorrectProgram(this.context);
        // The last argument selects the variant: 0 for the focal-plane program and 1 for the full
        // lens-distortion program.
        this.distCorrectShaderEis = new LensDistortionProgram("inv_focalplane.vert", "inv_focalplane.frag", this.context, 0);
        this.distCorrectShaderAll = new LensDistortionProgram("inv_lens_distortion.vert", "inv_lens_distortion.frag", this.context, 1);
        this.sphereEisRenderer = new SphereEisProgram(this.context);
        this.gridRenderer = new GridProgram(this.context);
        setupGlResources();
    }

    /**
     * Rebuilds every texture, framebuffer link, vertex buffer and the SurfaceTexture for the
     * current gyroData and screen size. Without gyroData it only releases textures and clears
     * renderingInfo, returning before surfaceTexture is set.
     */
    public final void setupGlResources() {
        this.textureRenderer.release(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        this.distCorrectShaderWeak.release(GLES20.GL_TEXTURE_2D);
        this.distCorrectShaderEis.release(GLES20.GL_TEXTURE_2D);
        this.distCorrectShaderAll.release(GLES20.GL_TEXTURE_2D);
        this.sphereEisRenderer.release(GLES20.GL_TEXTURE_2D);
        this.gridRenderer.release(GLES20.GL_TEXTURE_2D);
        RenderingInfo renderingInfo = this.renderingInfo;
        if (renderingInfo != null) {
            renderingInfo.clear();
        }
        if (this.gyroData == null) {
            return;
        }
        this.renderingInfo = new RenderingInfo(this.gyroData.getTotalFrameCount());
        // width and height hold the video's original size, not the screen size. drawFrame and
        // trackFrame use them as the first pass's size.
        this.width = this.gyroData.getPrmOriginalH();
        this.height = this.gyroData.getPrmOriginalV();
        int originalWidth = DynamiteUtils.getImageSize(this.gyroData.getPrmOriginalH());
        int originalHeight = DynamiteUtils.getImageSize(this.gyroData.getPrmOriginalV());
        int imagerWidth = DynamiteUtils.getImageSize((int) (this.gyroData.getPrmImagerResolutionH() * 1.0f));
        int imagerHeight = DynamiteUtils.getImageSize((int) (this.gyroData.getPrmImagerResolutionV() * 1.0f));
        this.gyroData.getImgEisFov();
        int imgEisSize = DynamiteUtils.getImgEisSize((int) this.gyroData.getPrmRSize());
        // The display texture takes the screen size, with width and height swapped when the aspect
        // mode calls for it.
        Pair<Integer, Integer> orderedPair = MediaUtils.orderedPair(this.screenWidth, this.screenHeight, FragmentTransactions.swapsWidthHeight(this.aspectMode));
        int displayWidth = orderedPair.first;
        int displayHeight = orderedPair.second;
        // Each program's previous texture is deleted before makeTexture builds a new one at the
        // new size.
        GLES20.glDeleteTextures(1, GlRenderer.toIntBuffer(this.textureRenderer.getTextureIds()));
        this.textureRenderer.makeTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, originalWidth, originalHeight, 0);
        GLES20.glDeleteTextures(1, GlRenderer.toIntBuffer(this.distCorrectShaderWeak.getTextureIds()));
        this.distCorrectShaderWeak.makeTexture2D(originalWidth, originalHeight, 0);
        GLES20.glDeleteTextures(1, GlRenderer.toIntBuffer(this.distCorrectShaderEis.getTextureIds()));
        this.distCorrectShaderEis.makeTexture2D(imagerWidth, imagerHeight, 0);
        GLES20.glDeleteTextures(1, GlRenderer.toIntBuffer(this.distCorrectShaderAll.getTextureIds()));
        this.distCorrectShaderAll.makeTexture2D(imagerWidth, imagerHeight, 0);
        GLES20.glDeleteTextures(1, GlRenderer.toIntBuffer(this.sphereEisRenderer.getTextureIds()));
        this.sphereEisRenderer.makeTexture2D(imagerWidth, imagerHeight, 0);
        // The last grid texture is the display target, the others hold the EIS images
        int numGridTextures = this.gridRenderer.textureCount - 1;
        // Fills grid indices 0 to textureCount − 2 with square textures of imgEisSize. The sphere
        // EIS pass renders into these textures.
        for (int gridIndex = 0; gridIndex < numGridTextures; gridIndex++) {
            GLES20.glDeleteTextures(1, GlRenderer.toIntBuffer(this.gridRenderer.getTextureIdsFrom(gridIndex)));
            this.gridRenderer.makeTexture2D(imgEisSize, imgEisSize, gridIndex);
        }
        GLES20.glDeleteTextures(1, GlRenderer.toIntBuffer(this.gridRenderer.getTextureIdsFrom(2)));
        this.gridRenderer.makeTexture2D(displayWidth, displayHeight, 2);
        // Each genFboTexture call attaches the next program's input texture to this program's
        // framebuffer. Rendering one pass therefore fills the next pass's input, and the order of
        // these calls sets the chain.
        this.textureRenderer.genFboTexture(this.distCorrectShaderWeak.textureIds[0], originalWidth, originalHeight);
        this.distCorrectShaderWeak.genFboTexture(this.distCorrectShaderEis.textureIds[0], imagerWidth, imagerHeight);
        this.distCorrectShaderEis.genFboTexture(this.distCorrectShaderAll.textureIds[0], imagerWidth, imagerHeight);
        this.distCorrectShaderAll.genFboTexture(this.sphereEisRenderer.textureIds[0], imagerWidth, imagerHeight);
        this.sphereEisRenderer.genFboTextures(this.gridRenderer.getTextureIds(), numGridTextures, imgEisSize, imgEisSize);
        this.gridRenderer.renderWidth = displayWidth;
        this.gridRenderer.renderHeight = displayHeight;
        // The decoder draws into this SurfaceTexture, which is bound to the external OES texture
        // of the first pass. A new one is made on each setup.
        this.surfaceTexture = new SurfaceTexture(this.textureRenderer.textureIds[0], false);
        // This listener may run on a thread other than the GL thread, which is why it holds
        // FRAME_LOCK while it reads renderer state.
        this.surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public final void onFrameAvailable(SurfaceTexture texture) {
                synchronized (FRAME_LOCK) {
                    PreviewRenderer renderer = PreviewRenderer.this;
                    // Only the SurfaceTexture that the renderer currently holds triggers work, so
                    // callbacks from a texture replaced by an earlier setup are ignored.
                    if (renderer.owner != null && renderer.surfaceTexture.toString().equals(texture.toString())) {
                        ((PreviewSurfaceView.FrameTimeProvider) renderer.owner).onFrameAvailable();
                        // This local copy of the offset is never used later in the listener.
                        long presentationOffset = renderer.presentationTimeOffsetUs;
                        if (renderer.bitmapARGB == null) {
                            renderer.bitmapARGB = new byte[renderer.width * renderer.height * 4];
                        }
                        PreviewSurfaceView view = ((PreviewSurfaceView.FrameTimeProvider) renderer.owner).getSurfaceView();
                        SurfaceCallback surfaceCallback = view.customFrameAvailableListener;
                        // A render is requested only when the fragment callback exists and
                        // rendering is not suspended. The fragment's renderPending flag is cleared
                        // first.
                        if (surfaceCallback != null && !view.renderSuspended) {
                            ((TrackingPreviewFragment) surfaceCallback).renderPending = false;
                            view.requestRender();
                        }
                    }
                }
            }
        });
        // The Surface that the decoder writes to. trackFrame and onSurfaceCreated pass it to the
        // player.
        this.surface = new Surface(this.surfaceTexture);
        // Vertex data for frame 0 seeds the distortion and EIS programs, so the first draw has
        // geometry before any per-frame data is available.
        RenderingInfo.QueueObject queueObject = RenderingInfo.getRenderingInfoNoQueue(0L);
        this.distCorrectShaderWeak.deleteVertexBuffers();
        this.distCorrectShaderWeak.genVaoQuad();
        this.distCorrectShaderEis.deleteVertexBuffers();
        this.distCorrectShaderEis.genVaoAndIndices();
        this.distCorrectShaderEis.setVertexData(queueObject.getFocalPlaneParam());
        this.distCorrectShaderAll.deleteVertexBuffers();
        this.distCorrectShaderAll.genVaoAndIndices();
        this.distCorrectShaderAll.setVertexData(queueObject.getLensDistParam());
        this.sphereEisRenderer.setVertexData(queueObject.getEisPos());
        this.gyroData.setFrameAreas(this.targetViewAngle);
        this.sphereEisRenderer.deleteVertexBuffers();
        this.sphereEisRenderer.genVaoAndIndices();
        this.gridRenderer.fillVertexData();
        this.gridRenderer.deleteVertexBuffers();
        this.gridRenderer.genVaoAndIndices();
        this.gridRenderer.updateVertexBuffer();
        // Depth testing is enabled, and with clockwise front faces, back faces are culled.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glFrontFace(GLES20.GL_CW);
        GLES20.glCullFace(GLES20.GL_BACK);
        DynamiteUtils.checkGlError("set_gl_shader_param");
        this.sphereEisRenderer.resetVertexColors();
        // The trackball is reset and limited to the screen size. This step needs screenWidth and
        // screenHeight to be set before setup runs.
        this.gyroData.trackballReset();
        this.gyroData.trackballRegion(this.screenWidth, this.screenHeight);
    }

    /**
     * frameIndex is the frame index, width and height the read size, and fullTrack selects a full track. Returns the first
     * four tracker values divided by width and height (960 of 1920 gives 0.5). Returns an empty
     * array when the tracker gives nothing or fails.
     */
    public final float[] trackFrame(long frameIndex, int width, int height, boolean fullTrack) {
        // The cheap step runs only once a gray frame exists. It skips the GPU readback and passes
        // 0 where the full step passes the gray Mat's native address. A null result returns an
        // empty array.
        if (!fullTrack && this.tracked_source_frame_gray != null) {
            double[] tracking = this.gyroData.tracking(0L, this.trackPosFrame, true, frameIndex, fullTrack);
            if (tracking != null) {
                // The results are divided by the fields width and height, not by the parameters.
                // drawFrame passes the fields, so the two agree.
                return new float[]{((float) tracking[0]) / this.width, ((float) tracking[1]) / this.height, ((float) tracking[2]) / this.width, ((float) tracking[3]) / this.height};
            }
            return new float[0];
        }
        if (this.pixelBuffer == null) {
            // Allocated once at the first call's size, so later calls must pass the same width and height.
            this.pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
        }
        // Reads from the first pass's framebuffer, whose colour attachment is the weak correction
        // program's input texture. The result is therefore the decoded frame at the video size.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.textureRenderer.framebufferIds[0]);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
        this.pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pixelBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The buffer is rewound so that get copies from its first byte. get fills the whole
        // bitmapARGB array, so that array must be the same size as the buffer.
        this.pixelBuffer.rewind();
        this.pixelBuffer.get(this.bitmapARGB);
        this.pixelBuffer.position(0);
        if (this.tracked_source_frame_gray == null) {
            this.tracked_source_frame_gray = new Mat(height, width, CvType.CV_8UC1);
        }
        Mat mat = this.tracking_source_frame_argb;
        if (mat == null) {
            // The first time, the Mat wraps pixelBuffer directly. Later frames copy the staged
            // bytes into that Mat with put.
            this.tracking_source_frame_argb = new Mat(height, width, CvType.CV_8UC4, this.pixelBuffer);
        } else {
            mat.put(0, 0, this.bitmapARGB);
        }
        // The tracker receives a single-channel gray frame converted from the RGBA readback.
        Imgproc.cvtColor(this.tracking_source_frame_argb, this.tracked_source_frame_gray, Imgproc.COLOR_RGBA2GRAY);
        double[] tracking = this.gyroData.tracking(this.tracked_source_frame_gray.nativeObj, this.trackPosFrame, true, frameIndex, fullTrack);
        // Element 8 equal to 0 is treated as a failed track. The renderer chain is rebuilt,
        // waiters on TRACKING_LOCK are released, and the new Surface is given to every codec state
        // and to the player under the controller's lock.
        if (tracking[8] == 0.0d) {
            synchronized (TRACKING_LOCK) {
                this.trackingReady = false;
                TRACKING_LOCK.notifyAll();
            }
            PreviewSurfaceView.FrameTimeProvider rendererCallback = (PreviewSurfaceView.FrameTimeProvider) this.owner;
            // This rebuilds the view's renderer, which creates a new SurfaceTexture and Surface.
            // That is why the decoder must be pointed at the new Surface below.
            rendererCallback.getSurfaceView().renderer.initializeRenderers();
            PreviewSurfaceView view = rendererCallback.getSurfaceView();
            PreviewSurfaceView.EventListener eventListener = view.eventListener;
            if (eventListener != null) {
                Surface surface = view.renderer.surface;
                PlaybackController playbackController = ((TrackingPreviewFragment) eventListener).player;
                if (playbackController != null) {
                    synchronized (playbackController) {
                        NativePlayer player = playbackController.nativePlayer;
                        if (player != null) {
                            ConcurrentHashMap<Integer, CodecState> codecStates = player.codecStates;
                            if (!codecStates.isEmpty()) {
                                for (CodecState codecState : codecStates.values()) {
                                    codecState.setSurface(surface);
                                }
                            }
                            player.surface = surface;
                        }
                    }
                }
            }
            // The empty result keeps trackPosFrame set in drawFrame, so the next external-mode
            // frame tries a full track again.
            return new float[0];
        }
        FrameSource frameSource = this.trackingResults;
        if (frameSource != null) {
            Logger.debug("Tracking result  - write frame count:" + frameIndex);
            // Points are queued only while the result set is not finished, and each point is
            // stored with its frame index.
            if (!frameSource.finished) {
                frameSource.pendingPoints.add(new FrameSource.TrackingPoint(frameIndex, tracking));
            }
        }
        return new float[]{((float) tracking[0]) / this.width, ((float) tracking[1]) / this.height, ((float) tracking[2]) / this.width, ((float) tracking[3]) / this.height};
    }

    /**
     * Called once per latched frame. It chooses the trackball and pointer orientation, applies
     * drag motion, updates frame areas and the matrix, and then, unless rendering is disabled,
     * runs the external-mode tracker and every GL pass. width and height are the first pass's
     * size.
     */
    public final void drawFrame(long frameIndex, int width, int height) {
        // A zero screen size returns before drawPending is set, so finishTrackball can still call
        // trackballStop directly.
        if (this.screenWidth == 0 || this.screenHeight == 0) {
            return;
        }
        Quaternion quaternion = this.currentQuat;
        // A one-shot override takes priority. Otherwise, outside external mode, lastQuat is
        // restored whenever there are no results or the frame lies before startTime or beyond
        // endTime plus frameRate frames.
        if (quaternion != null) {
            this.gyroData.setTrackballQuaternion(quaternion.w, quaternion.x, quaternion.y, quaternion.z);
            this.currentQuat = null;
        } else if (!this.externalMode) {
            FrameSource frameSource = this.trackingResults;
            if (frameSource == null || frameSource.startTime > frameIndex || !(frameIndex <= frameSource.endTime + this.frameRate)) {
                this.gyroData.setTrackballQuaternion(this.lastQuat.w, this.lastQuat.x, this.lastQuat.y, this.lastQuat.z);
            }
        }
        this.gyroData.setRoll(this.currentRoll);
        this.drawPending = true;
        RenderingInfo.QueueObject queueObject;
        // getRenderingInfoNoQueue is static and is looked up by frame index. The renderingInfo
        // field is only checked for null.
        if (this.renderingInfo != null) {
            queueObject = RenderingInfo.getRenderingInfoNoQueue(frameIndex);
        } else {
            Logger.debug("renderingInfo is null");
            queueObject = null;
        }
        // When no data is available for this frame, the previous frame's vertex data and
        // distortion parameters stay in use.
        if (queueObject != null && queueObject.isAvailable()) {
            this.focal_lensDistParam = queueObject.getFocalPlaneParam();
            this.lensDistParam = queueObject.getLensDistParam();
            this.eisPos = queueObject.getEisPos();
            this.clippedDistortionData = queueObject.getDistParam();
            this.distCorrectShaderEis.setVertexData(this.focal_lensDistParam);
            this.distCorrectShaderAll.setVertexData(this.lensDistParam);
            this.sphereEisRenderer.setVertexData(this.eisPos);
        } else {
            Logger.debug("vertexInfo is null");
        }
        // Read once, so a drag that ends later in this frame is applied and reset by the next one.
        boolean touchReset = this.pendingTouchReset;
        if (touchReset || (this.gyroData.trackballIsDrag() && !this.externalMode)) {
            if (touchReset) {
                // For a finished drag, the movement saved by finishTrackball is applied once. Then
                // both deltas are zeroed, because panDelta and viewDelta are now the same object.
                this.panDelta = this.viewDelta;
            }
            if (this.panDelta.dx != 0.0f || this.panDelta.dy != 0.0f) {
                this.gyroData.trackballMotion(this.panDelta.dx, this.panDelta.dy);
                // A new Quaternion is made on each motion, so a targetQuat that finishTrackball
                // set earlier keeps its values.
                this.dragQuat = new Quaternion(this.gyroData.trackballQuaternion());
            }
            if (touchReset) {
                this.panDelta.dx = 0.0f;
                this.panDelta.dy = 0.0f;
                if (this.stopPending) {
                    this.gyroData.trackballStop();
                    this.stopPending = false;
                }
            }
        }
        // Width over height as a float. For example, 1920 × 1080 gives about 1.778. Every pass
        // receives this value.
        this.aspectRatio = (float) this.screenWidth / this.screenHeight;
        if (!this.trackPanControl) {
            this.trackingPos = null;
        }
        boolean externalMode = this.externalMode;
        FrameSource results;
        // The tracked branch runs up to frameRate frames past endFrame, one second at the
        // current rate. At 30 fps and endFrame 300 it runs through frame 330.
        if (!externalMode && (results = this.trackingResults) != null && this.tracking_frame_flag && frameIndex >= results.startTime && frameIndex <= results.endTime + this.frameRate) {
            ((PreviewSurfaceView.FrameTimeProvider) this.owner).getSurfaceView().targetMode = true;
            applyTrackingPoint(0, null);
            FrameSource frameSource = this.trackingResults;
            double[] pointer;
            if (frameSource == null) {
                pointer = new double[0];
            } else if (this.startFrame >= 0L && this.endFrame > 0L) {
                pointer = frameSource.valueAt(frameIndex);
                float roll = this.gyroData.getRoll();
                float frameRate = this.frameRate;
                long rateFrames = (long) frameRate;
                long endFrame = this.endFrame;
                // Length of the ease-out after the tracked range, at most one second of frames
                long outLength = this.videoLength - endFrame;
                // With 30 fps and endFrame 300, a video of 320 frames gives an ease-out of 20
                // frames, and a video of 1000 frames gives 30.
                if (!(outLength <= frameRate)) {
                    outLength = rateFrames;
                }
                long startFrame = this.startFrame;
                // Length of the ease-in at the start of the tracked range, at most one second of frames
                long inLength = endFrame - startFrame;
                // With 30 fps and startFrame 100, an endFrame of 300 gives an ease-in of 30
                // frames, and an endFrame of 110 gives 10.
                if (inLength >= frameRate) {
                    inLength = rateFrames;
                }
                // Strictly between the ease-in and endFrame, the view angle follows the stored
                // fovTimes relative to the current one. For example, 1.5 over 1.0 gives 1.5.
                if (frameIndex > startFrame + inLength && frameIndex < endFrame) {
                    this.targetViewAngle = (float) (this.trackingResults.fovTimes / this.gyroData.getCurrentFovTimes());
                }
                long sinceStart = frameIndex - this.startFrame;
                // The ease-in covers startFrame through startFrame plus inLength, inclusive, which
                // is frames 100 to 130 in the 30 fps example. Roll, field of view and trackball
                // move from the user's values to the tracked roll, the tracked field of view and
                // identity.
                if (sinceStart >= 0L && sinceStart <= inLength) {
                    double[] easeInTarget = this.trackingResults.valueAt(this.startFrame + inLength);
                    // trackballEaseIn holds the quaternion as x,y,z,w in elements 0–3 and the
                    // field-of-view factor in element 5. setTrackballQuaternion takes w first, so
                    // element 3 leads.
                    double[] trackballEaseIn = this.trackingPredictor.smooth(roll, this.trackingResults.roll, this.gyroData.getCurrentFovTimes(), this.trackingResults.fovTimes, this.targetQuat.x, this.targetQuat.y, this.targetQuat.z, this.targetQuat.w, 0.0d, 0.0d, 0.0d, 1.0d, frameIndex, this.startFrame, this.startFrame + ((int) inLength));
                    this.gyroData.setTrackballQuaternion((float) trackballEaseIn[3], (float) trackballEaseIn[0], (float) trackballEaseIn[1], (float) trackballEaseIn[2]);
                    this.targetViewAngle = (float) (trackballEaseIn[5] / this.gyroData.getCurrentFovTimes());
                    // The pointer eases from identity to the tracked value at the last ease-in
                    // frame, so the hand-over to per-frame tracking has no jump.
                    double[] pointerEaseIn = this.trackingPredictor.smooth(0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 1.0d, easeInTarget[0], easeInTarget[1], easeInTarget[2], easeInTarget[3], frameIndex, this.startFrame, this.startFrame + ((int) inLength));
                    pointer = new double[]{pointerEaseIn[0], pointerEaseIn[1], pointerEaseIn[2], pointerEaseIn[3]};
                }
                // Between the ease-in and endFrame, the pointer takes each frame's tracked value
                // and the trackball is held at identity, with w = 1 passed first.
                if (this.startFrame + inLength < frameIndex && frameIndex < this.endFrame) {
                    pointer = this.trackingResults.valueAt(frameIndex);
                    this.gyroData.setTrackballQuaternion(1.0f, 0.0f, 0.0f, 0.0f);
                }
                long easeOutStart = this.endFrame;
                long sinceEnd = frameIndex - easeOutStart;
                // The ease-out covers the frames after endFrame up to endFrame plus outLength. For
                // example, with endFrame 300 and outLength 20 it runs from 301 to 320.
                if (sinceEnd <= outLength && sinceEnd > 0L) {
                    if (outLength <= 0L) {
                        this.gyroData.setTrackballQuaternion(0.0f, 0.0f, 0.0f, 1.0f);
                        pointer[0] = 0.0d;
                        pointer[1] = 0.0d;
                        pointer[2] = 0.0d;
                        pointer[3] = 1.0d;
                        this.targetViewAngle = 1.0f;
                    } else {
                        // Ease-out starts from lastPointerQuat and lastTrackballQuat, the pointer and trackball
                        // saved on the last frame before trackingResults.endFrame. The pointer
                        // moves back to identity, and the trackball, roll and field of view move
                        // back to targetQuat and the current values.
                        double[] pointerEaseOut = this.trackingPredictor.smooth(0.0d, 0.0d, 0.0d, 0.0d, this.lastPointerQuat.x, this.lastPointerQuat.y, this.lastPointerQuat.z, this.lastPointerQuat.w, 0.0d, 0.0d, 0.0d, 1.0d, frameIndex, easeOutStart, easeOutStart + ((int) outLength));
                        pointer = new double[]{pointerEaseOut[0], pointerEaseOut[1], pointerEaseOut[2], pointerEaseOut[3]};
                        // Roll and field of view move back from the tracked values to the current
                        // ones, and the trackball moves from lastTrackballQuat back to targetQuat.
                        // Element 5 again carries the field-of-view factor.
                        double[] trackballEaseOut = this.trackingPredictor.smooth(this.trackingResults.roll, roll, this.trackingResults.fovTimes, this.gyroData.getCurrentFovTimes(), this.lastTrackballQuat.x, this.lastTrackballQuat.y, this.lastTrackballQuat.z, this.lastTrackballQuat.w, this.targetQuat.x, this.targetQuat.y, this.targetQuat.z, this.targetQuat.w, frameIndex, this.endFrame, this.endFrame + ((int) outLength));
                        this.gyroData.setTrackballQuaternion((float) trackballEaseOut[3], (float) trackballEaseOut[0], (float) trackballEaseOut[1], (float) trackballEaseOut[2]);
                        this.targetViewAngle = (float) (trackballEaseOut[5] / this.gyroData.getCurrentFovTimes());
                    }
                }
            } else {
                pointer = new double[0];
            }
            if (pointer.length > 0) {
                this.gyroData.viewPointer(pointer[0], pointer[1], pointer[2], pointer[3]);
                // The saved quaternions are refreshed only before endTime, so they hold the last
                // in-range values when the ease-out reads them.
                if (frameIndex < this.trackingResults.endTime) {
                    this.lastPointerQuat.set((float) pointer[0], (float) pointer[1], (float) pointer[2], (float) pointer[3]);
                    float[] trackballQuaternion = this.gyroData.trackballQuaternion();
                    this.lastTrackballQuat.set(trackballQuaternion[0], trackballQuaternion[1], trackballQuaternion[2], trackballQuaternion[3]);
                }
            }
        } else {
            RendererOwner rendererOwner = this.owner;
            if (rendererOwner != null) {
                PreviewSurfaceView view = ((PreviewSurfaceView.FrameTimeProvider) rendererOwner).getSurfaceView();
                // Outside tracked playback, target mode follows whether the view forwards touch
                // events.
                if (view.sendTouchEvents) {
                    view.targetMode = true;
                } else {
                    view.targetMode = false;
                }
                if (this.bdc_isStarted && !externalMode) {
                    FrameSource frameSource = this.trackingResults;
                    // Past the tracking window, the pointer is reset to identity and the trackball
                    // to homeQuat. The view angle is reset to 1 on every non-tracked frame.
                    if (frameSource != null && (frameIndex < frameSource.startTime || frameIndex > frameSource.endTime + this.frameRate)) {
                        this.gyroData.viewPointer(0.0d, 0.0d, 0.0d, 1.0d);
                        this.gyroData.setTrackballQuaternion(this.homeQuat.w, this.homeQuat.x, this.homeQuat.y, this.homeQuat.z);
                    }
                }
            }
            this.targetViewAngle = 1.0f;
        }
        this.gyroData.setFrameAreas(this.targetViewAngle);
        // The field of view and frame areas must be set before getMc, which returns this frame's
        // matrix for the grid and sphere passes.
        float[] mc = this.gyroData.getMc(frameIndex, this.targetViewAngle);
        // From here on, finishTrackball calls trackballStop directly instead of deferring it.
        this.drawPending = false;
        // If the frame goes out of the frame areas, the fragment host is asked to seek. The frame
        // is still drawn.
        if (this.gyroData.isFrameOut()) {
            Logger.debug("frame out !  frameCount:" + frameIndex);
            PreviewSurfaceView.EventListener eventListener = ((PreviewSurfaceView.FrameTimeProvider) this.owner).getSurfaceView().eventListener;
            if (eventListener != null) {
                ((TrackingPreviewFragment) eventListener).host.onSeekRequested();
            }
        }
        // lastQuat is taken after the final motion, so following frames hold the orientation at
        // which the drag ended.
        if (touchReset) {
            this.pendingTouchReset = false;
            this.lastQuat = new Quaternion(this.gyroData.trackballQuaternion());
        }
        if (this.renderEnabled) {
            // Each program receives its own copy of the matrix, and a fresh model matrix is set,
            // so a later change to one program's data cannot affect the other.
            this.gridRenderer.mcMatrix = mc.clone();
            app.gl.MatrixState gridMatrix = new app.gl.MatrixState(13);
            gridMatrix.setIdentity();
            gridMatrix.multiply(app.gl.MatrixState.modelMatrix());
            this.gridRenderer.rotationMatrix = gridMatrix;
            this.sphereEisRenderer.mcMatrix = mc.clone();
            app.gl.MatrixState sphereMatrix = new app.gl.MatrixState(13);
            sphereMatrix.setIdentity();
            sphereMatrix.multiply(app.gl.MatrixState.modelMatrix());
            this.sphereEisRenderer.rotationMatrix = sphereMatrix;
            this.sphereEisRenderer.offsetX = 0.0f;
            this.sphereEisRenderer.offsetY = 0.0f;
            this.gridRenderer.offsetX = 0.0f;
            this.gridRenderer.offsetY = 0.0f;
            // The first pass renders at the video size into the weak correction program's input
            // texture. trackFrame reads this result back.
            this.textureRenderer.render(this.width, this.height);
            if (this.externalMode) {
                // A requested full track is retried every frame until it succeeds. The current
                // field of view and roll are then stored in the results, and the tracked-playback
                // easing later returns to them.
                if (this.trackPosFrame) {
                    if ((this.trackingPos = trackFrame(frameIndex, this.width, this.height, true)).length > 0) {
                        this.trackPosFrame = false;
                        this.lastTrackedFrame = frameIndex;
                        FrameSource frameSource = this.trackingResults;
                        if (frameSource != null) {
                            frameSource.fovTimes = this.gyroData.getCurrentFovTimes();
                            this.trackingResults.roll = this.gyroData.getRoll();
                        }
                    }
                } else if (this.lastTrackedFrame != frameIndex) {
                    // Run the full tracker every few frames, the cheap update in between
                    int interval = GyroData.getFPS() >= 50.0f ? 8 : 4;
                    long elapsed = frameIndex - this.lastTrackedFrame;
                    long step = interval;
                    if (elapsed >= step) {
                        this.trackingPos = trackFrame(frameIndex, this.width, this.height, true);
                    } else if (frameIndex % step == 0L) {
                        this.trackingPos = trackFrame(frameIndex, this.width, this.height, true);
                    } else {
                        this.trackingPos = trackFrame(frameIndex, this.width, this.height, false);
                    }
                    this.lastTrackedFrame = frameIndex;
                }
            }
            // Waiters are released after every rendered frame, whether or not tracking ran.
            synchronized (TRACKING_LOCK) {
                this.trackingReady = false;
                TRACKING_LOCK.notifyAll();
            }
            float[] trackingPos = this.trackingPos;
            if (trackingPos != null && trackingPos.length > 0) {
                applyTrackingPoint(1, trackingPos);
            } else {
                applyTrackingPoint(0, null);
            }
            // The passes run in chain order, each rendering into the next one's input. Only the
            // grid pass draws at the screen size.
            this.distCorrectShaderWeak.render(width, height, this.aspectRatio, this.clippedDistortionData, FragmentTransactions.shaderOrientation(this.aspectMode), this.gyroData.getPrmViewangle());
            this.distCorrectShaderEis.render(width, height, this.aspectRatio, FragmentTransactions.shaderOrientation(this.aspectMode), this.gyroData.getPrmViewangle());
            this.distCorrectShaderAll.render(width, height, this.aspectRatio, FragmentTransactions.shaderOrientation(this.aspectMode), this.gyroData.getPrmViewangle());
            this.sphereEisRenderer.render(width, height, this.aspectRatio, FragmentTransactions.shaderOrientation(this.aspectMode), this.gyroData.getPrmViewangle());
            this.gridRenderer.draw(this.screenWidth, this.screenHeight, this.aspectRatio, FragmentTransactions.shaderOrientation(this.aspectMode), this.gyroData.getPrmViewangle());
            // glFinish waits for the GPU to complete, while glFlush only submits the commands. The
            // flag chosen in the constructor picks which one runs.
            if (this.useGlFinish) {
                GLES20.glFinish();
            } else {
                GLES20.glFlush();
            }
            if (this.debug) {
                // The same bitmap is cleared and redrawn every frame and then posted to the UI
                // thread. It is never copied, so the UI may see it while the next frame is being
                // drawn.
                this.snapshotBitmap.eraseColor(0);
                Canvas canvas = new Canvas(this.snapshotBitmap);
                // Area indices 0 to 5 map to the six outlines that renderAreas draws, each in its
                // own colour.
                float[] coreArea = GyroData.getFrameoutArea(0);
                float[] currentCaptureArea = GyroData.getFrameoutArea(1);
                float[] captureArea = GyroData.getFrameoutArea(2);
                float[] dispArea = GyroData.getFrameoutArea(3);
                float[] correctedDispArea = GyroData.getFrameoutArea(4);
                float[] correctedDispArea2 = GyroData.getFrameoutArea(5);
                renderAreas(canvas, coreArea.clone(), currentCaptureArea.clone(), captureArea.clone(), dispArea.clone(), correctedDispArea.clone(), correctedDispArea2.clone(), EnumSet.of(FrameArea.ALL));
                Bitmap snapshotBitmap = this.snapshotBitmap;
                PreviewSurfaceView.EventListener eventListener = ((PreviewSurfaceView.FrameTimeProvider) this.owner).getSurfaceView().eventListener;
                if (eventListener != null) {
                    TrackingPreviewFragment fragment = (TrackingPreviewFragment) eventListener;
                    if (fragment.getActivity() != null) {
                        fragment.getActivity().runOnUiThread(new ThumbnailUpdateRunnable(fragment, snapshotBitmap));
                    }
                }
            }
        }
    }

    /**
     * isDrawing is true for the whole call. The normal draw is skipped while released or while a
     * snapshot is pending. The snapshot path draws the frame, reads it back and disables further
     * drawing.
     */
    @Override
    public final void onDrawFrame(GL10 gl10) {
        this.isDrawing = true;
        if (!this.released && !this.snapshotRequested) {
            int width = this.width;
            int height = this.height;
            // The texture update and draw happen under FRAME_LOCK, so the frame-available callback
            // waits until this frame has been drawn.
            synchronized (FRAME_LOCK) {
                RendererOwner rendererOwner = this.owner;
                // In external mode, the player is put under external control before each frame.
                // After the draw it is released only when external mode is off.
                if (rendererOwner != null && this.externalMode) {
                    setPlayerExternalControl(rendererOwner, true);
                }
                SurfaceTexture surfaceTexture = this.surfaceTexture;
                if (surfaceTexture != null) {
                    // updateTexImage latches the newest decoder frame into the external texture.
                    // It must run on the GL thread.
                    surfaceTexture.updateTexImage();
                    // Convert the texture timestamp into a frame index
                    long frameCount = Math.round(((this.textureTimestamp = this.surfaceTexture.getTimestamp()) / 1000L - this.presentationTimeOffsetUs) / Math.pow(1000.0d, 2.0d) * this.frameRate) + this.offsetFrameCount;
                    long videoLength = this.videoLength;
                    // The index is clamped to the last frame. For example, with videoLength 300,
                    // an index of 305 becomes 299. Worked conversion: a timestamp of 2,000,000,000
                    // ns at 30 fps, with an offset of 33,333 µs, gives 1,966,667 µs, which is 59.0
                    // frames and rounds to 59.
                    if (videoLength <= frameCount) {
                        frameCount = videoLength - 1L;
                    }
                    Logger.debug("textureTimeNS:" + this.textureTimestamp + ", frameRate:" + this.frameRate + ",   off set time = " + this.presentationTimeOffsetUs + "frameCount:" + frameCount + " offset count = " + this.offsetFrameCount);
                    drawFrame(frameCount, width, height);
                    RendererOwner owner = this.owner;
                    if (owner != null) {
                        long timestamp = this.textureTimestamp;
                        SurfaceCallback surfaceCallback = ((PreviewSurfaceView.FrameTimeProvider) owner).getSurfaceView().customFrameAvailableListener;
                        if (surfaceCallback != null) {
                            TrackingPreviewFragment fragment = (TrackingPreviewFragment) surfaceCallback;
                            // The timestamp is also converted to milliseconds by integer division,
                            // so 2,000,000,000 ns gives 2000. Both values are sent to the fragment
                            // on the UI thread.
                            long timestampMs = timestamp / 1000L / 1000L;
                            Activity activity = fragment.getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new PlaybackTickRunnable(fragment, timestamp, timestampMs));
                            }
                        }
                        if (!this.externalMode) {
                            setPlayerExternalControl(this.owner, false);
                        }
                    }
                }
            }
        } else {
            Logger.debug("onFrameDraw       isReleased or isRequestSnapShot");
        }
        // The snapshot path draws the latched frame once and then sets renderEnabled to false. The
        // frame read back below therefore stays the last one drawn.
        if (this.snapshotRequested) {
            int width = this.width;
            int height = this.height;
            synchronized (FRAME_LOCK) {
                RendererOwner rendererOwner = this.owner;
                if (rendererOwner != null && this.externalMode) {
                    setPlayerExternalControl(rendererOwner, true);
                }
                this.surfaceTexture.updateTexImage();
                long frameCount = Math.round(((this.textureTimestamp = this.surfaceTexture.getTimestamp()) / 1000L - this.presentationTimeOffsetUs) / Math.pow(1000.0d, 2.0d) * this.frameRate) + this.offsetFrameCount;
                long videoLength = this.videoLength;
                drawFrame(videoLength <= frameCount ? videoLength - 1L : frameCount, width, height);
                this.renderEnabled = false;
            }
            this.snapshotRequested = false;
            Bitmap bitmap;
            try {
                // captureWidth and captureHeight must hold the surface size before a snapshot is
                // requested. Any exception while reading back or building the bitmap results in a
                // null bitmap being sent.
                int pixelCount = this.captureWidth * this.captureHeight;
                int[] glPixels = new int[pixelCount];
                int[] argbPixels = new int[pixelCount];
                IntBuffer readBuffer = IntBuffer.wrap(glPixels);
                readBuffer.position(0);
                gl10.glReadPixels(0, 0, this.captureWidth, this.captureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readBuffer);
                // Flip vertically and swap the red and blue channels
                for (int row = 0; row < this.captureHeight; row++) {
                    int srcRowStart = row * this.captureWidth;
                    int dstRow = (this.captureHeight - row) - 1;
                    int dstRowStart = dstRow * this.captureWidth;
                    for (int column = 0; column < this.captureWidth; column++) {
                        int pixel = glPixels[srcRowStart + column];
                        // On a little-endian device, the RGBA bytes read as 0xAABBGGRR. The mask
                        // keeps alpha and green, the shifts swap red and blue, and the result is
                        // 0xAARRGGBB as ARGB_8888 expects. For example, R 0x11, G 0x22, B 0x33 and
                        // A 0xFF give 0xFF112233.
                        argbPixels[dstRowStart + column] = (pixel & (-16711936)) | ((pixel << 16) & 16711680) | ((pixel >> 16) & 255);
                    }
                }
                bitmap = Bitmap.createBitmap(argbPixels, this.captureWidth, this.captureHeight, Bitmap.Config.ARGB_8888);
            } catch (Exception unused) {
                Logger.error("Error create bitmap from GLSurface");
                bitmap = null;
            }
            RendererOwner rendererOwner = this.owner;
            if (rendererOwner != null) {
                SurfaceCallback surfaceCallback = ((PreviewSurfaceView.FrameTimeProvider) rendererOwner).getSurfaceView().customFrameAvailableListener;
                if (surfaceCallback != null) {
                    TrackingPreviewFragment fragment = (TrackingPreviewFragment) surfaceCallback;
                    Handler handler = fragment.messageHandler;
                    if (handler != null) {
                        // The bitmap, which may be null, is sent to the fragment's handler as
                        // message code 1.
                        Message message = Message.obtain(handler, 1, bitmap);
                        fragment.messageHandler.sendMessage(message);
                    }
                }
            }
        }
        this.isDrawing = false;
    }

    /**
     * Holds the playback controller's monitor, as trackFrame does when swapping surfaces, so
     * reading nativePlayer and calling it happen as one step.
     */
    private void setPlayerExternalControl(RendererOwner rendererOwner, boolean external) {
        PlaybackController playbackController = ((TrackingPreviewFragment) ((PreviewSurfaceView.FrameTimeProvider) rendererOwner).getSurfaceView().customFrameAvailableListener).player;
        if (playbackController != null) {
            synchronized (playbackController) {
                NativePlayer player = playbackController.nativePlayer;
                if (player != null) {
                    player.setExternalControl(external);
                }
            }
        }
    }

    /**
     * Each array is a list of line segments with four floats each: x1, y1, x2, y2, measured from
     * the canvas centre with y pointing up. Leftover elements beyond a multiple of four are
     * ignored. On a 200 × 200 canvas, the point (10, 20) is drawn at (110, 80). FrameArea.ALL
     * draws all six areas.
     */
    private void renderAreas(Canvas canvas, float[] coreArea, float[] currentCaptureArea, float[] captureArea, float[] dispArea, float[] correctedDispArea, float[] correctedDispArea2, EnumSet<FrameArea> enumSet) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Paint paint = new Paint();
        paint.setStrokeWidth(1.0f);
        if (enumSet.contains(FrameArea.CORE_AREA) || enumSet.contains(FrameArea.ALL)) {
            paint.setColor(Color.RED);
            for (int i = 0; i < coreArea.length / 4; i++) {
                canvas.drawLine(coreArea[i * 4] + (width / 2.0f), (coreArea[(i * 4) + 1] * (-1.0f)) + (height / 2.0f), coreArea[(i * 4) + 2] + (width / 2.0f), (coreArea[(i * 4) + 3] * (-1.0f)) + (height / 2.0f), paint);
            }
        }
        if (enumSet.contains(FrameArea.CURRENT_CAPTURE_AREA) || enumSet.contains(FrameArea.ALL)) {
            paint.setColor(Color.DKGRAY);
            for (int i = 0; i < currentCaptureArea.length / 4; i++) {
                canvas.drawLine(currentCaptureArea[i * 4] + (width / 2.0f), (currentCaptureArea[(i * 4) + 1] * (-1.0f)) + (height / 2.0f), currentCaptureArea[(i * 4) + 2] + (width / 2.0f), (currentCaptureArea[(i * 4) + 3] * (-1.0f)) + (height / 2.0f), paint);
            }
        }
        if (enumSet.contains(FrameArea.CAPTURE_AREA) || enumSet.contains(FrameArea.ALL)) {
            paint.setColor(Color.WHITE);
            for (int i = 0; i < captureArea.length / 4; i++) {
                canvas.drawLine(captureArea[i * 4] + (width / 2.0f), (captureArea[(i * 4) + 1] * (-1.0f)) + (height / 2.0f), captureArea[(i * 4) + 2] + (width / 2.0f), (captureArea[(i * 4) + 3] * (-1.0f)) + (height / 2.0f), paint);
            }
        }
        if (enumSet.contains(FrameArea.DISP_AREA) || enumSet.contains(FrameArea.ALL)) {
            paint.setColor(Color.YELLOW);
            for (int i = 0; i < dispArea.length / 4; i++) {
                canvas.drawLine(dispArea[i * 4] + (width / 2.0f), (dispArea[(i * 4) + 1] * (-1.0f)) + (height / 2.0f), dispArea[(i * 4) + 2] + (width / 2.0f), (dispArea[(i * 4) + 3] * (-1.0f)) + (height / 2.0f), paint);
            }
        }
        if (enumSet.contains(FrameArea.CORRECTED_DISP_AREA) || enumSet.contains(FrameArea.ALL)) {
            paint.setColor(Color.BLUE);
            for (int i = 0; i < correctedDispArea.length / 4; i++) {
                canvas.drawLine(correctedDispArea[i * 4] + (width / 2.0f), (correctedDispArea[(i * 4) + 1] * (-1.0f)) + (height / 2.0f), correctedDispArea[(i * 4) + 2] + (width / 2.0f), (correctedDispArea[(i * 4) + 3] * (-1.0f)) + (height / 2.0f), paint);
            }
        }
        if (enumSet.contains(FrameArea.CORRECTED_DISP_AREA2) || enumSet.contains(FrameArea.ALL)) {
            paint.setColor(Color.GREEN);
            for (int i = 0; i < correctedDispArea2.length / 4; i++) {
                canvas.drawLine(correctedDispArea2[i * 4] + (width / 2.0f), (correctedDispArea2[(i * 4) + 1] * (-1.0f)) + (height / 2.0f), correctedDispArea2[(i * 4) + 2] + (width / 2.0f), (correctedDispArea2[(i * 4) + 3] * (-1.0f)) + (height / 2.0f), paint);
            }
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl10, int width, int height) {
        RendererOwner rendererOwner = this.owner;
        if (rendererOwner != null) {
            PreviewSurfaceView.FrameTimeProvider rendererCallback = (PreviewSurfaceView.FrameTimeProvider) rendererOwner;
            PreviewSurfaceView view = rendererCallback.getSurfaceView();
            view.postDelayed(new FrameRedrawTask(rendererCallback), 300L);
            // An orthographic projection over -1 to 1 on both axes, with near 20 and far 100, and
            // a camera at z = 20 looking at the origin with y up.
            Matrix.orthoM(Matrices.projectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, 20.0f, 100.0f);
            Matrix.setLookAtM(Matrices.viewMatrix, 0, 0.0f, 0.0f, 20.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
            Matrix.setRotateM(new float[16], 0, 0.0f, 1.0f, 0.0f, 0.0f);
        }
    }

    @Override
    public final void onSurfaceCreated(GL10 gl10, EGLConfig eGLConfig) {
        // Dereferences the owner without a check, so an owner must be set before the surface is
        // created.
        PreviewSurfaceView view = ((PreviewSurfaceView.FrameTimeProvider) this.owner).getSurfaceView();
        PreviewSurfaceView.EventListener eventListener = view.eventListener;
        if (eventListener != null) {
            Point previewSize = PreviewSurfaceView.computePreviewSize(view);
            TrackingPreviewFragment fragment = (TrackingPreviewFragment) eventListener;
            if (fragment.getActivity() != null) {
                // The preview size is computed here, but the view is resized on the UI thread.
                fragment.getActivity().runOnUiThread(new ResizeViewRunnable(fragment, previewSize));
            }
        }
        // Initializes the renderer held by the view rather than this, so the view's renderer must
        // be this instance for the fields read below to match.
        PreviewRenderer previewRenderer = view.renderer;
        previewRenderer.initializeRenderers();
        float frameRate;
        // A valid current gyro state with XML data starts tracking by URI, and any other state
        // uses the plain start. Both hand the decoder the Surface that initializeRenderers just
        // created.
        if (previewRenderer.gyroData.isCurrentValid() && previewRenderer.gyroData.getCurrentXmlData() != null) {
            SurfaceCallback surfaceCallback = view.customFrameAvailableListener;
            if (surfaceCallback != null) {
                Surface surface = previewRenderer.surface;
                frameRate = ((TrackingPreviewFragment) surfaceCallback).startUpdateTrackingWithUri(surface);
            } else {
                frameRate = -1.0f;
            }
        } else {
            SurfaceCallback surfaceCallback = view.customFrameAvailableListener;
            if (surfaceCallback != null) {
                Surface surface = previewRenderer.surface;
                frameRate = ((TrackingPreviewFragment) surfaceCallback).startUpdateTracking(surface);
            } else {
                frameRate = -1.0f;
            }
        }
        // A rate of -1 means the start failed, or that no fragment callback exists. The host is
        // told about the error, and the frame rate and offset stay at their defaults.
        if (frameRate == -1.0f) {
            TrackingPreviewFragment.PreviewHost previewHost = eventListener == null ? null : ((TrackingPreviewFragment) eventListener).host;
            if (previewHost != null) {
                previewHost.onPreviewError();
            }
        } else {
            previewRenderer.setFrameRate(frameRate);
        }
        EditorConfig.AspectRatio cropAspect = EditorConfig.AspectRatio.fromCode(EditData.getInstance(this.context).cropType);
        // The crop type's code indexes the size table from 1, so code 1 selects the first entry.
        EditorConfig.Size size = EditorConfig.SizeProvider.getSizes(0)[cropAspect.code - 1];
        int cropWidth = size.getWidth();
        int cropHeight = size.getHeight();
        GyroData gyroData = this.gyroData;
        // The crop size is applied only if gyroData is already set. Otherwise this step is
        // skipped.
        if (gyroData != null) {
            gyroData.changeCropSize(cropWidth, cropHeight);
        }
    }
}
