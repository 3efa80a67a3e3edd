/*
 * Shows the movie preview on an OpenGL ES 3 surface that draws only when a redraw is requested,
 * and turns touches into pan, zoom, roll and target-cursor changes on its PreviewRenderer. Each
 * touch goes first through a two-finger rotation check, then the scale detector, then the gesture
 * detector (skipped while a pinch is in progress), then cursor handling for down and move. Pan,
 * zoom and rotate act only outside target mode, outside the renderer's external mode, on the
 * tracking page and with a non-zero trackingMode that allows them. The resulting view state is
 * copied into the TrackingPreviewFragment behind eventListener. waitAndUpdateRender reads the clip
 * file and gyro data that setMovieInfo stores, and onDetachedFromWindow frees the renderer's
 * resources and nulls the detectors.
 */
package jp.co.draratro.imagingedgemobile.movie.view.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;

import edit.data.EditData;
import tracking.FrameSource;
import tracking.Quaternion;
import jp.co.draratro.imagingedgemobile.movie.gyro.GyroData;
import logging.Logger;
import app.movie.core.MediaUtils;
import movieutil.MovieUtils;
import androidx.core.util.Pair;
import playback.PlaybackController;
import media.player.CodecState;
import media.player.NativePlayer;
import surface.SurfaceCallback;
import touch.TouchDelta;
import app.album.SurfaceCallbackAdapter;
import app.album.ThumbnailUpdateRunnable;
import app.album.TrackingPreviewFragment;

/**
 * <p>
 * This class is called from {@code class TrackingPreviewFragment}, and it has
 * function to show rendering as preview window.
 * </p>
 */
public class PreviewSurfaceView extends GLSurfaceView {

    // Largest rotation applied for a single two-finger move.
    private static final float MAX_ROTATE_ANGLE = 3.0f;

    /**
     * Created in the constructor and never replaced; most methods read or write its fields
     * directly, so its state is shared by the UI thread and the GL thread.
     */
    public final PreviewRenderer renderer;
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;
    /**
     * Keeps the previous two-finger sample between touch events; nulled on detach.
     */
    public TrackingState trackingState;
    /**
     * Cast to TrackingPreviewFragment wherever it is used, so it must be one; onResume requires it
     * to be set.
     */
    public EventListener eventListener;
    /**
     * Last touch position in view pixels; a move is clamped to the view bounds, but a down is
     * stored as given.
     */
    public float lastTouchX, lastTouchY;
    /**
     * Must be set, and must be a SurfaceCallbackAdapter, before any down or move event, because
     * both read its fragment.
     */
    public TrackingOperatingListener trackingOperatingListener;

    /**
     * When set, it must be a TrackingPreviewFragment; waitAndUpdateRender asks it to start
     * tracking and gets back the frame rate.
     */
    public SurfaceCallback customFrameAvailableListener;

    // Set to false by the GL thread once the queued setup has run.
    public volatile boolean frameUpdatePending = true;

    /** Is current mode target mode? True is target mode. */
    public boolean targetMode = true;

    /** Is current page tracking mode? True is tracking page. */
    public boolean trackingPage = false;

    /** Whether a touch selects the tracking target. */
    public boolean sendTouchEvents = false;

    /**
     * Surface size recorded once in surfaceCreated, zero until then; computePreviewSize fits the
     * crop into it.
     */
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;
    /**
     * Zero blocks every pan, zoom and rotate gesture; other values are tested with the MovieUtils
     * behaviour checks.
     */
    public int trackingMode;
    public boolean renderSuspended = false;

    public PreviewSurfaceView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // Asks to keep the EGL context across onPause, so GL objects built in setupGlResources can
        // survive a pause.
        setPreserveEGLContextOnPause(true);
        renderer = new PreviewRenderer(context);
        // The renderer reaches back to this view through the provider, for presentation times and
        // redraw requests.
        renderer.owner = new FrameTimeProvider();
        // GLSurfaceView needs the client version before setRenderer and the render mode after it;
        // in this mode a frame is drawn only on requestRender.
        setEGLContextClientVersion(3);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        trackingState = new TrackingState(new ViewTrackingStateListener());
    }

    /**
     * Resize currently do nothing in overridden method.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }

    /**
     * Records the surface size the first time the surface is created.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        // Only the first creation records the size; later recreations keep the first values, even
        // if the surface size differs.
        if (surfaceWidth == 0 && surfaceHeight == 0) {
            Rect area = holder.getSurfaceFrame();
            // The surface frame starts at the origin, so its right and bottom edges give the width
            // and height.
            surfaceWidth = area.right;
            surfaceHeight = area.bottom;
        }
    }

    /**
     * Gives the renderer its link back to this view and the latest decoded presentation time.
     */
    public final class FrameTimeProvider implements PreviewRenderer.RendererOwner {

        @Override
        public final long getLatestPresentationTime() {
            EventListener listener = PreviewSurfaceView.this.eventListener;
            if (listener != null) {
                PlaybackController controller = ((TrackingPreviewFragment) listener).player;
                long latest = -1L;
                if (controller != null) {
                    // Holds the controller's monitor while reading, so code that also locks the
                    // controller cannot swap the native player in the meantime.
                    synchronized (controller) {
                        NativePlayer player = controller.nativePlayer;
                        if (player != null) {
                            ConcurrentHashMap<Integer, CodecState> codecStates = player.codecStates;
                            if (codecStates != null) {
                                // Largest presentation time among all codecs.
                                for (CodecState state : codecStates.values()) {
                                    long presentationTimeUs = state.lastPresentationTimeUs;
                                    if (presentationTimeUs > latest) {
                                        latest = presentationTimeUs;
                                    }
                                }
                            }
                        }
                    }
                }
                return latest;
            }
            return 0L;
        }

        public PreviewSurfaceView getSurfaceView() {
            return PreviewSurfaceView.this;
        }

        /** A new decoded frame is on the texture; the renderer draws it on its own. */
        public void onFrameAvailable() {
        }

    }

    /**
     * Blocks the caller until the GL thread has run the queued setup, then starts tracking and
     * passes the frame rate to the renderer. It must not run on the GL thread, where the queued
     * event could never run and the wait would not end.
     */
    public final void waitAndUpdateRender() {
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                PreviewSurfaceView view = PreviewSurfaceView.this;
                // Runs on the GL thread, where the EGL context is current, so GL resources can be
                // created here.
                view.renderer.setupGlResources();
                Context context = view.renderer.context;
                // The frame offset is read from the default shared preferences, under a key chosen
                // by clipFile.isProxy, and defaults to 0; with a null context it keeps its
                // previous value.
                if (context != null) {
                    if (view.renderer.clipFile.isProxy) {
                        view.renderer.offsetFrameCount = PreferenceManager
                            .getDefaultSharedPreferences(context).
                                getInt("calibration_frame_count_proxy", 0);
                        Logger.log("offsetTest, isProxy  offset:" + view.renderer.offsetFrameCount);
                    } else {
                        view.renderer.offsetFrameCount = PreferenceManager
                            .getDefaultSharedPreferences(context).
                                getInt("calibration_frame_count_xavcs", 0);
                        Logger.log("offsetTest, isXAVC-S  offset:" + view.renderer.offsetFrameCount);
                    }
                }
                // Releases the caller waiting below.
                view.frameUpdatePending = false;
            }
        });
        // wait frameUpdatePending
        while (frameUpdatePending) {
            try {
                // frameUpdatePending Check periodically.
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                // Keep waiting.
            }
        }
        // Re-armed so the next call waits again; the flag is volatile, so the GL thread's write is
        // seen by the polling loop.
        frameUpdatePending = true;
        float frameRate;
        // Clips whose gyro data is currently valid with XML data start tracking through
        // startUpdateTrackingWithUri, others through startUpdateTracking. Both get the renderer's
        // surface, and -1 is the frame rate when no listener is set.
        if (renderer.gyroData.isCurrentValid() &&
                 renderer.gyroData.getCurrentXmlData() != null) {
            if (customFrameAvailableListener != null) {
                frameRate = ((TrackingPreviewFragment) customFrameAvailableListener).startUpdateTrackingWithUri(renderer.surface);
            } else {
                frameRate = -1.0F;
            }
        } else {
            if (customFrameAvailableListener != null) {
                frameRate = ((TrackingPreviewFragment) customFrameAvailableListener).startUpdateTracking(renderer.surface);
            } else {
                frameRate = -1.0F;
            }
        }
        renderer.setFrameRate(frameRate);
    }

    /**
     * Set moive info
     */
    public final boolean setMovieInfo(EditData.ClipFile clipFile) {
        // Stores the clip and its gyro data on the renderer. clipFile.gyroData must not be null;
        // its movie id comes from clipFile.orientation, and aspectMode is taken from
        // clipFile.width and later tested with MovieUtils.isPortrait.
        PreviewRenderer previewRenderer = renderer;
        if (previewRenderer == null) {
            return false;
        }
        previewRenderer.clipFile = clipFile;
        previewRenderer.aspectMode = clipFile.width;
        GyroData info = clipFile.gyroData;
        info.setMovieId(clipFile.orientation);
        previewRenderer.gyroData = info;
        return true;
    }

    /**
     * <p>
     * Get the degree value of rotation in preview screen
     * </p>
     * @return degree
     */
    public float getRotateDegree() {
        // Reads the roll that two-finger rotation and setRotateDegree update.
        return renderer.gyroData.getRoll();
    }

    /**
     * <p>
     * Get the degree value of the set-up rotation
     * </p>
     * @return degree
     */
    public float getSetUpRotateDegree() {
        return renderer.gyroData.getROTZ();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Afterwards touch handling and onResume cannot run again, since the detectors, tracking
        // state and listeners are null; the renderer's resources are released here on the UI
        // thread.
        super.onDetachedFromWindow();
        trackingOperatingListener = null;
        customFrameAvailableListener = null;

        // Flagged before any resource is freed, so the renderer can tell it has been released.
        renderer.released = true;

        // Renderer side
        renderer.context = null;

        renderer.owner = null;

        // Each resource is released or destroyed only if present, then nulled, so a second detach
        // does not free it twice.
        if (renderer.surfaceTexture != null) {
            renderer.surfaceTexture.release();
            renderer.surfaceTexture = null;
        }
        if (renderer.surface != null) {
            renderer.surface.release();
            renderer.surface = null;
        }
        if (renderer.renderingInfo != null) {
            renderer.renderingInfo.clear();
            renderer.renderingInfo = null;
        }
        if (renderer.distCorrectShaderWeak != null) {
            renderer.distCorrectShaderWeak.destroy();
            renderer.distCorrectShaderWeak = null;
        }
        if (renderer.distCorrectShaderEis != null) {
            renderer.distCorrectShaderEis.destroy();
            renderer.distCorrectShaderEis = null;
        }
        if (renderer.distCorrectShaderAll != null) {
            renderer.distCorrectShaderAll.destroy();
            renderer.distCorrectShaderAll = null;
        }
        if (renderer.sphereEisRenderer != null) {
            renderer.sphereEisRenderer.destroy();
            renderer.sphereEisRenderer = null;
        }
        if (renderer.gridRenderer != null) {
            renderer.gridRenderer.destroy();
            renderer.gridRenderer = null;
        }
        if (renderer.textureRenderer != null) {
            renderer.textureRenderer.destroy();
            renderer.textureRenderer = null;
        }

        // The remaining fields are dropped without an explicit release.
        renderer.panDelta = null;
        renderer.gyroData = null;

        renderer.tracked_source_frame_gray = null;
        renderer.tracking_source_frame_argb = null;
        renderer.trackingPos = null;
        renderer.bitmapARGB = null;
        renderer.pixelBuffer = null;

        renderer.trackingResults = null;

        // PreviewSurfaceView side
        gestureDetector = null;
        scaleDetector = null;

        trackingState = null;

        eventListener = null;
    }

    /**
     * Reads a debug flag from the default shared preferences. When it is on, the renderer gets a
     * 200 by 200 ARGB_8888 snapshot bitmap; when it is off, the bitmap is dropped and a
     * ThumbnailUpdateRunnable with null is posted to the UI thread. eventListener must already be
     * set.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // A fragment with no context reads as false.
        TrackingPreviewFragment fragment = (TrackingPreviewFragment) eventListener;
        boolean previewBitmapEnabled;
        if (fragment.getContext() != null) {
            Context context = fragment.getContext();
            previewBitmapEnabled = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(context.getString(2131820794), false);
        } else {
            previewBitmapEnabled = false;
        }
        TrackingPreviewFragment settingsFragment = (TrackingPreviewFragment) eventListener;
        if (settingsFragment.getContext() != null) {
            Context context = settingsFragment.getContext();
            PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(context.getString(2131820802), false);
        }
        renderer.debug = previewBitmapEnabled;
        if (!previewBitmapEnabled) {
            // Goes through renderer.owner back to this same view's eventListener.
            EventListener listener = ((FrameTimeProvider) renderer.owner).getSurfaceView().eventListener;
            if (listener != null) {
                TrackingPreviewFragment previewFragment = (TrackingPreviewFragment) listener;
                if (previewFragment.getActivity() != null) {
                    previewFragment.getActivity().runOnUiThread(new ThumbnailUpdateRunnable(previewFragment, null));
                }
            }
            renderer.snapshotBitmap = null;
        } else {
            renderer.snapshotBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Always returns true, so the view keeps receiving the rest of each gesture after its down
     * event.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        TrackingState state = trackingState;
        // Lower bound for clamping moves; the upper bounds are the view width and height.
        Float minPosition = 0.0F;
        // Two-finger move rotates the preview.
        if (event.getPointerCount() == 2 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The finger angle is the direction from finger 0 to finger 1, from atan2 in radians.
            float lastDistanceX = event.getX(1) - event.getX(0);
            float lastDistanceY = event.getY(1) - event.getY(0);
            float lastCenterX = (event.getX(1) + event.getX(0)) / 2 - 0;
            float lastCenterY = (event.getY(1) + event.getY(0)) / 2 - 0;
            float currentAngle = (float) Math.atan2(lastDistanceY, lastDistanceX);
            // A zero previous spread marks no earlier sample, so the first two-finger move only
            // records. A sample with exactly zero horizontal or vertical spread is treated the
            // same way.
            if (state.prevDistanceX != 0.0f && state.prevDistanceY != 0.0f) {
                // Converts radians to degrees. A turn from 0.10 to 0.20 rad gives 5.73, which is
                // clamped to 3, so a roll of 10 becomes 7. A jump across the atan2 wrap at plus or
                // minus pi gives about 360 and is clamped the same way.
                float deltaAngle = (currentAngle - state.prevAngle) * 57.29578F;
                if (!targetMode && !renderer.externalMode && trackingPage && trackingMode != 0
                    && MovieUtils.isPlanarRotationBehavior(trackingMode)) {
                    float rotateDegree = deltaAngle > MAX_ROTATE_ANGLE
                            ? MAX_ROTATE_ANGLE
                            : deltaAngle < -MAX_ROTATE_ANGLE
                            ? -MAX_ROTATE_ANGLE
                            : deltaAngle;
                    // The delta is subtracted from the current roll, and the result goes to both
                    // gyroData and currentRoll.
                    rotateDegree = renderer.gyroData.getRoll() - rotateDegree;
                    renderer.gyroData.setRoll(rotateDegree);
                    renderer.currentRoll = rotateDegree;

                    // The fragment keeps a copy of the pan quaternion, so later renderer changes
                    // do not alter it, along with the roll and FOV scale.
                    if (eventListener != null) {
                        float[] viewPoint = renderer.getPanQuaternion();
                        float roll = renderer.gyroData.getRoll();
                        float fovScale = renderer.gyroData.getCurrentFovTimes();
                        TrackingPreviewFragment fragment = (TrackingPreviewFragment) eventListener;
                        fragment.viewPoint = viewPoint.clone();
                        fragment.rotateDegree = roll;
                        fragment.fovScale = fovScale;
                    }

                    requestRender();
                }
            }
            // Stored for every two-finger move, even when rotation is not allowed, so the next
            // move compares against this one.
            state.prevDistanceX = lastDistanceX;
            state.prevDistanceY = lastDistanceY;
            state.prevAngle = currentAngle;
        } else {
            // Any other event, including a move with one or three fingers, clears the sample, so
            // rotation restarts from the next two-finger move.
            state.prevDistanceX = 0.0f;
            state.prevDistanceY = 0.0f;
            state.prevAngle = 0.0f;
        }

        // The scale detector sees every event; the gesture detector is skipped during a pinch, so
        // a pinch is not also read as a scroll.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            // gestureDetector.onTouchEvent may not consume all event types, so
            // consider the event handled in general.
            gestureDetector.onTouchEvent(event);
        }

        // For Target Mode and for Fix Mode.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();

            if (sendTouchEvents) {
                renderer.selectTargetAt(lastTouchX, lastTouchY);
            }

            float touchX = lastTouchX;
            float touchY = lastTouchY;
            int[] viewLocation = new int[2];
            int[] containerLocation = new int[2];
            // The fragment's preview and container window positions turn the view-local touch into
            // container coordinates for the cursor.
            TrackingPreviewFragment fragment = ((SurfaceCallbackAdapter) trackingOperatingListener).fragment;
            fragment.previewView.getLocationInWindow(viewLocation);
            fragment.containerView.getLocationInWindow(containerLocation);
            if (fragment.targetSelectable) {
                fragment.targetTouched = true;
                PreviewSurfaceView surfaceView = fragment.previewView;
                surfaceView.renderer.targetVisible = true;
                surfaceView.requestRender();
                // Centre the target cursor on the touch point.
                View cursor = fragment.targetCursor;
                // Centres the cursor on the touch: a touch at x 100 with a 40 px cursor, and the
                // view 30 px right of the container, gives 100 - 20 + 30 = 110.
                cursor.setTranslationX(touchX - cursor.getWidth() / 2.0F + viewLocation[0] - containerLocation[0]);
                cursor.setTranslationY(touchY - cursor.getHeight() / 2.0F + viewLocation[1] - containerLocation[1]);
                fragment.targetCursor.setVisibility(View.VISIBLE);
            }
            // Called on every down, even when the target cannot be selected.
            fragment.host.onOverlayUpdated();
        }


        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves are clamped to 0..width and 0..height, so dragging past an edge leaves the
            // cursor on that edge.
            lastTouchX = MediaUtils.clamp(event.getX(), minPosition, (float) getWidth()).floatValue();
            lastTouchY = MediaUtils.clamp(event.getY(), minPosition, (float) getHeight()).floatValue();

            if (sendTouchEvents) {
                renderer.selectTargetAt(lastTouchX, lastTouchY);
            }

            float touchX = lastTouchX;
            float touchY = lastTouchY;
            TrackingPreviewFragment fragment = ((SurfaceCallbackAdapter) trackingOperatingListener).fragment;
            // Places the cursor the same way as a down, but does not set targetTouched or notify
            // the host.
            if (fragment.targetSelectable) {
                int[] viewLocation = new int[2];
                int[] containerLocation = new int[2];
                fragment.previewView.getLocationInWindow(viewLocation);
                fragment.containerView.getLocationInWindow(containerLocation);
                PreviewSurfaceView surfaceView = fragment.previewView;
                surfaceView.renderer.targetVisible = true;
                surfaceView.requestRender();
                View cursor = fragment.targetCursor;
                cursor.setTranslationX(touchX - cursor.getWidth() / 2.0F + viewLocation[0] - containerLocation[0]);
                cursor.setTranslationY(touchY - cursor.getHeight() / 2.0F + viewLocation[1] - containerLocation[1]);
                fragment.targetCursor.setVisibility(View.VISIBLE);
            }
        }

        // Lifting the last finger ends a pan drag; finishTrackball(false) is also called on fling
        // and, for zoom, on scale end.
        if (event.getAction() == MotionEvent.ACTION_UP
            && !targetMode
            && !renderer.externalMode
            && trackingPage) {
            if (trackingMode != 0
                && MovieUtils.isPanBehavior(trackingMode)) {
                renderer.finishTrackball(false);
                requestRender();
            }
        }

        return true;
    }

    /**
     * Applies pinch zoom. Each onScale passes to gyroData.zoom the factor since the previous scale
     * event, and onScaleEnd finishes the trackball and copies the view state to the fragment.
     */
    public final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public final boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on delivering onScale events.
            return true;
        }

        @Override
        public final void onScaleEnd(ScaleGestureDetector detector) {
            if (!targetMode
                && !renderer.externalMode
                && trackingPage) {
                if (trackingMode != 0
                    && MovieUtils.isZoomBehavior(trackingMode)) {
                    renderer.finishTrackball(false);
                    if (eventListener != null) {
                        float[] viewPoint = renderer.getPanQuaternion();
                        float rotateDegree = renderer.gyroData.getRoll();
                        float fovScale = renderer.gyroData.getCurrentFovTimes();
                        TrackingPreviewFragment fragment = (TrackingPreviewFragment) eventListener;
                        fragment.viewPoint = viewPoint.clone();
                        fragment.rotateDegree = rotateDegree;
                        fragment.fovScale = fovScale;
                    }
                    requestRender();
                }
            }
        }

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            if (!targetMode
                && !renderer.externalMode
                && trackingPage) {
                if (trackingMode != 0
                  && MovieUtils.isZoomBehavior(trackingMode)) {
                    float scaleFactor = detector.getScaleFactor();
                    renderer.gyroData.zoom(scaleFactor);
                    requestRender();
                }
            }
            // Returns true even when nothing was applied, so the detector treats the factor as
            // consumed and the next factor is relative to this event.
            return true;
        }
    }

    /**
     * Turns one-finger scrolls into trackball panning and flings into the end of a pan, under the
     * same mode checks as the other gestures.
     */
    public final class GestureListener
        extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDown(MotionEvent event) {
            // Need to handle ScrollEvent, so return true.
            return true;
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
            // What should not run for a fixed clip.
            if (!targetMode
                && !renderer.externalMode
                && trackingPage) {
                // Only when panning is allowed in the current mode.
                if (trackingMode != 0
                    && MovieUtils.isPanBehavior(trackingMode)) {
                    // The first scroll of a drag starts the trackball at the rotated touch point
                    // and sets both the last point and the accumulated pan to it. This is skipped
                    // while renderer.pendingTouchReset is set.
                    if (!renderer.gyroData.trackballIsDrag()) {
                        float x = e2.getX();
                        float y = e2.getY();

                        if (!renderer.pendingTouchReset) {
                            Pair<Float, Float> pt = renderer.rotatePosition(x, y);
                            Float ptX = pt.first;
                            Float ptY = pt.second;
                            renderer.gyroData.trackballStart(ptX, ptY);
                            renderer.lastDragPoint.dx = ptX;
                            renderer.lastDragPoint.dy = ptY;
                            renderer.panDelta.dx = ptX;
                            renderer.panDelta.dy = ptY;
                        }
                    } else {
                        float x = e2.getX();
                        float y = e2.getY();

                        // While renderer.stopPending is set, the pan is frozen but a render is
                        // still requested.
                        if (!renderer.stopPending) {
                            Pair<Float, Float> pt = renderer.rotatePosition(x, y);
                            TouchDelta trackball = renderer.panDelta;
                            TouchDelta drag = renderer.lastDragPoint;

                            // If it has not been started yet, it is set as the
                            // start point.
                            if (trackball.dx == 0.0f && trackball.dy == 0.0f) {
                                Float ptX = pt.first;
                                Float ptY = pt.second;
                                trackball.dx = ptX;
                                trackball.dy = ptY;
                                drag.dx = ptX;
                                drag.dy = ptY;
                            } else {
                                // dragging
                                Float ptX = pt.first;
                                // Each step is the pointer change since the last point, scaled by
                                // the vertical FOV over a fixed constant, so a narrower FOV pans
                                // less per pixel. The sum builds up in panDelta while
                                // lastDragPoint follows the pointer.
                                float dx = renderer.gyroData.getFovV() / 35.87983F * (ptX - drag.dx);
                                Float ptY = pt.second;
                                float dy = renderer.gyroData.getFovV() / 35.87983F * (ptY - drag.dy);

                                trackball.dx += dx;
                                trackball.dy += dy;
                                drag.dx = ptX;
                                drag.dy = ptY;
                            }

                            // Copies the trackball rotation into dragQuat, array elements 0 to 3
                            // going to x, y, z and w.
                            float[] quaternion = renderer.gyroData.trackballQuaternion();
                            Quaternion trackballQuaternion = renderer.dragQuat;
                            trackballQuaternion.x = quaternion[0];
                            trackballQuaternion.y = quaternion[1];
                            trackballQuaternion.z = quaternion[2];
                            trackballQuaternion.w = quaternion[3];
                        }

                        requestRender();
                    }
                }
            }
            // Reports the scroll as not consumed; onTouchEvent ignores the result anyway.
            return false;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!targetMode
                && !renderer.externalMode
                && trackingPage) {
                if (trackingMode != 0
                    && MovieUtils.isPanBehavior(trackingMode)) {
                    renderer.finishTrackball(false);
                    if (eventListener != null) {
                        float[] viewPoint = renderer.getPanQuaternion();
                        float rotateDegree = renderer.gyroData.getRoll();
                        float fovScale = renderer.gyroData.getCurrentFovTimes();
                        TrackingPreviewFragment fragment = (TrackingPreviewFragment) eventListener;
                        fragment.viewPoint = viewPoint.clone();
                        fragment.rotateDegree = rotateDegree;
                        fragment.fovScale = fovScale;
                    }
                    requestRender();
                }
            }
            return false;
        }
    }

    /**
     * Target mode also turns on touch-driven target selection and blocks every pan, zoom and
     * rotate gesture.
     */
    public void setIsTargetMode(boolean targetMode) {
        this.targetMode = targetMode;
        sendTouchEvents = targetMode;
    }

    public void setIsTrackingPage(boolean trackingPage) {
        this.trackingPage = trackingPage;
    }

    public void setCustomFrameAvailableListener(SurfaceCallback l) {
        customFrameAvailableListener = l;
    }

    public void setTrackingOperatingListener(TrackingOperatingListener listener) {
        trackingOperatingListener = listener;
    }

    /**
     * A null tracker clears the results and sets the frame range to -1 to -1; otherwise the range
     * comes from the tracker's start and end times.
     */
    public void setTracker(FrameSource tracker) {
        if (tracker == null) {
            renderer.trackingResults = null;
            renderer.startFrame = -1L;
            renderer.endFrame = -1L;
        } else {
            renderer.trackingResults = tracker;
            renderer.startFrame = tracker.startTime;
            renderer.endFrame = tracker.endTime;
        }
    }

    /**
     * Same as setLastRotateDegree, but also requests a redraw.
     */
    public void setRotateDegree(float degree) {
        renderer.gyroData.setRoll(degree);
        renderer.currentRoll = degree;
        requestRender();
    }

    public void setLastRotateDegree(float degree) {
        renderer.gyroData.setRoll(degree);
        renderer.currentRoll = degree;
    }

    public void setEventFromPreviewSurfaceViewListener(EventListener listener) {
        eventListener = listener;
    }

    /**
     * Sets the drag, last and home quaternions from the four array elements in order.
     */
    public void setLastViewPoint(float[] viewPoint) {
        renderer.dragQuat.set(
            viewPoint[0],
            viewPoint[1],
            viewPoint[2],
            viewPoint[3]);

        renderer.lastQuat.set(
            viewPoint[0],
            viewPoint[1],
            viewPoint[2],
            viewPoint[3]);
        // targetQuat now shares the dragQuat object, not a copy, so later changes to one
        // show through the other.
        renderer.targetQuat = renderer.dragQuat;

        // homeQuat takes dragQuat's values into its own object, so it is not shared the way
        // targetQuat is.
        renderer.homeQuat.set(renderer.dragQuat.toArray());

    }

    public void setResetViewPoint(float[] viewPoint) {
        // The gyro trackball gets element 3 first, then elements 0 to 2, while dragQuat takes the
        // array as is. Unlike setLastViewPoint, lastQuat and targetQuat are left unchanged.
        renderer.gyroData.setTrackballQuaternion(viewPoint[3], viewPoint[0], viewPoint[1], viewPoint[2]);
        renderer.dragQuat.set(viewPoint);

        renderer.homeQuat.set(renderer.dragQuat.toArray());

    }

    public void setResetTrackingViewPoint(float[] viewPoint) {
        renderer.gyroData.viewPointer(viewPoint[0], viewPoint[1], viewPoint[2], viewPoint[3]);
    }

    public void setResetFov(float resetFov) {
        renderer.gyroData.setCurrentFovTimes(resetFov);
    }

    /**
     * Writes under the renderer's monitor, so code that also locks the renderer reads a consistent
     * offset.
     */
    public void setTimeUsOffset(long presentationTimeOffset) {
        if (renderer != null) {
            synchronized (renderer) {
                renderer.presentationTimeOffsetUs = presentationTimeOffset;
                Logger.log("presentationTimeUsOffset:" + renderer.presentationTimeOffsetUs);
            }
        }
    }

    public void setTotalFrames(long total) {
        renderer.videoLength = total;
    }

    public void setStartUpdateSurface(boolean enabled) {
        renderer.renderEnabled = enabled;
    }

    /**
     * Receives the state of the preview after touch operations.
     */
    public interface EventListener {
    }

    public final class ViewTrackingStateListener
            implements TrackingState.TrackingStateListener {
    }

    /**
     * Fits the gyro crop size, swapped for portrait, into the recorded surface size keeping its
     * aspect ratio. It stores the result as the renderer's screen and capture size and initialises
     * the tracker with it. Without gyro data the result is 0 by 0 and only the capture size is
     * written.
     */
    public static Point computePreviewSize(PreviewSurfaceView view) {
        int sw = view.surfaceWidth;
        int sh = view.surfaceHeight;
        Point outSize;
        if (view.renderer.gyroData == null) {
            outSize = new Point(0, 0);
        } else {
            int w = view.renderer.gyroData.getPrmCropH();
            int h = view.renderer.gyroData.getPrmCropV();
            // For portrait, the crop's width and height swap before fitting.
            if (MovieUtils.isPortrait(view.renderer.aspectMode)) {
                int tmp = w;
                w = h;
                h = tmp;
            }
            float aspectRatio = (float) w / h;
            // Before surfaceCreated both sizes are 0; the fit then takes the scale-down branch and
            // yields 0 by 0.
            float surfaceAspect = sw / (float) sh;
            // Fit the crop into the surface keeping its aspect ratio.
            if (w <= sw && h <= sh) {
                // A crop no larger than the surface is scaled up. 640 by 360 in a 1080 by 1920
                // surface is wider, so sh = 1080 * 360 / 640 = 607 in integer math, giving 1080 by
                // 607.
                if (aspectRatio < surfaceAspect) {
                    sw = sh * w / h;
                } else {
                    sh = sw * h / w;
                }
            } else {
                // A crop larger in either dimension is scaled down. 1920 by 1080 in 1080 by 1920
                // is wider, so sh = (int)(1080 / 1.7777778) = 607, again 1080 by 607.
                if (aspectRatio > surfaceAspect) {
                    sh = (int) (sw / aspectRatio);
                } else {
                    sw = (int) (sh * aspectRatio);
                }
            }
            view.renderer.screenWidth = sw;
            view.renderer.screenHeight = sh;
            view.renderer.gyroData.initTracker(sw, sh);
            view.renderer.gyroData.getTackingThinningNum();
            outSize = new Point(view.renderer.screenWidth, view.renderer.screenHeight);
        }

        // The capture size always equals the returned size, including 0 by 0 when there is no gyro
        // data.
        int snapWidth = outSize.x;
        int snapHeight = outSize.y;
        view.renderer.captureWidth = snapWidth;
        view.renderer.captureHeight = snapHeight;
        return outSize;
    }

    public interface TrackingOperatingListener {
    }

}
