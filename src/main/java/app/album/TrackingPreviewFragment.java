/*
 * Plays one clip of the edit data at a time on a preview surface, applies the clip's stored view
 * point, rotation and field-of-view scale, and steps per-clip speed and tracking phases as
 * playback time advances. Setup runs on a background init thread. onCreate posts the edit range,
 * view values and a new PlaybackController there, and the startUpdateTracking methods post the
 * player's prepare call to the same queue, which runs tasks in posting order. speedPhase and
 * trackingPhase move from 1 to 2 to 3 as the position passes a range's start and end, and 4 means
 * there is no range. resetPreviewIndex and restartPlayback switch clips: they release the player,
 * load the new clip's settings, call prepareMovie and create a new controller. finishTracking
 * turns collected tracking points into a buffer that saveTrackingInfo writes to file, and
 * PreviewHost callbacks report events to the hosting activity.
 */
package app.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import edit.data.EditData;
import app.movie.core.EditorConfig;
import app.movie.core.PlaybackSpeed;
import util.FileNameUtils;
import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.gyro.GyroData;
import jp.co.draratro.imagingedgemobile.movie.trackerCSRT.TrackerCSRT;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewRenderer;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewSurfaceView;
import logging.Logger;
import playback.PlaybackController;
import media.player.NativePlayer;
import player.SeekTask;
import media.player.StopTask;
import surface.SurfaceCallback;
import tracking.FrameSource;
import tracking.TrackingBuffer;
import app.movie.ui.AbstractPreviewFragmentActivity;
import util.FragmentTransactions;

/**
 * Acts as its own surface, playback and preview-view listener. Each new controller's listener and
 * the preview view's event listener are set to this instance, and selectMovie and finishTracking
 * cast those listeners back to this class.
 */
public final class TrackingPreviewFragment extends androidx.fragment.app.Fragment implements SurfaceCallback, PlaybackController.PlaybackListener, PreviewSurfaceView.EventListener {

    /**
     * Set from the newInstance arguments. Its ordinal decides whether tracking is active (ordinals
     * 1 and 3), where playback starts (trim start for 0, 1 and 3) and which renderer flags
     * onCreateView sets.
     */
    public EditorConfig.EditTool editTool;

    public PreviewHost host;

    /**
     * Single background thread. Its handler runs the setup posted by onCreate, the prepare tasks
     * and the teardown posted by onDetach, in order; the teardown task quits it.
     */
    public HandlerThread initThread;
    public Handler initHandler;

    public PreviewSurfaceView previewView;
    public ImageView previewImage;
    public ImageView overlayImage;
    public ImageView secondaryImage;

    /**
     * Recreated on every clip switch and released in onDestroy and onDetach. Methods here check it
     * for null, and they call into its native player only while synchronized on the controller and
     * only when it reports ready.
     */
    public PlaybackController player;
    public GyroData gyroData;
    public EditData.ClipFile movieInfo;
    public Uri movieUri;
    public EditData.EditRange movieConfig;
    public float frameRate;
    /**
     * Key of the shown clip in the edit data's clip and path maps; prepareMovie updates it on
     * every switch.
     */
    public int currentIndex;
    public HandlerThread nextMovieThread;
    /**
     * Clip keys in play order. Loop mode in resetPreviewIndex walks this list to find the clip
     * after currentIndex.
     */
    public List<Integer> movieIndexes = new LinkedList<>();
    /** Phase of the speed range: 1 before it, 2 inside it, 3 after it, 4 no speed range. */
    public int speedPhase = 4;
    /** Phase of the tracking range: 1 before it, 2 inside it, 3 after it, 4 no tracking range. */
    public int trackingPhase = 4;
    /**
     * Set by onSeekStarted and cleared by finishPlayback.
     */
    public boolean seekPending = false;
    /**
     * Run through FileNameUtils.ordinal in resetPreviewIndex to choose between advancing through
     * the play order, repeating the clip, and repeating it with auto play off.
     */
    public int previewState = 1;
    /**
     * True while a clip switch is in progress. Besides the reset methods, the prepare task posted
     * by the startUpdateTracking methods also clears it.
     */
    public boolean resetting = false;
    public boolean renderPending = false;
    public boolean targetSelectable = false;
    public boolean targetTouched = false;
    public View containerView;
    public View targetCursor;
    /**
     * Start time for the next prepare, or -1 for none. When it is -1 the start comes from the tool
     * and trim range. A prepare that uses it sets it back to -1, so it applies once.
     */
    public long pendingTime = -1L;
    public boolean previewStarted = false;
    public boolean previewFinished = false;
    public boolean movieSwitched = false;
    public boolean isTrackingEnabled = false;
    public boolean trackingActive = false;
    /**
     * Rebuilt from the edit range's tracking file whenever a clip with a tracking range is loaded,
     * and handed to the preview view when tracking updates start.
     */
    public FrameSource trackingResult = null;

    /**
     * Created in onAttach. Message 1 carrying a bitmap swaps the surface for a still image.
     */
    public Handler messageHandler = null;

    /**
     * View-direction quaternion; loadMovieSettings falls back to identity when the clip has none
     * stored.
     */
    public float[] viewPoint = FragmentTransactions.identityQuaternion();
    public float rotateDegree = 0.0F;
    /**
     * -1 means no crop scale is stored, and applyFovScale then substitutes its fixed default.
     */
    public float fovScale = -1.0F;

    /**
     * Recomputes isTrackingEnabled from the tool and edit range. For example, tool ordinal 3 first
     * sets it true, but if the range reports no overlap with a speed range it drops back to false.
     * A null tool keeps the earlier value, such as the autoPlay flag set during a clip switch,
     * before the overlap check.
     */
    public static void updateTrackingFlag(TrackingPreviewFragment target) {
        EditorConfig.EditTool tool = target.editTool;
        if (tool != null) {
            int ordinal = tool.ordinal();
            if (ordinal != 1 && ordinal != 3) {
                target.isTrackingEnabled = false;
            } else {
                target.isTrackingEnabled = true;
            }
        }
        EditData.EditRange config = target.movieConfig;
        if (config != null && target.isTrackingEnabled && !config.overlapsSpeedRange()) {
            target.isTrackingEnabled = false;
        }
    }

    /**
     * These argument keys are read back in onCreate.
     */
    public static TrackingPreviewFragment newInstance(int index, long time, final EditorConfig.EditTool editTool) {
        // The tool is stored as a Serializable so onCreate can cast it back.
        TrackingPreviewFragment fragment = new TrackingPreviewFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("current_index", index);
        arguments.putLong("current_time", time);
        arguments.putSerializable("current_activity_name", editTool);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Loads the edit range, view point, rotation and crop scale of the clip at index. Each field
     * is reset to its default when the map has no entry, so no value from the previous clip
     * carries over. Unlike onCreate's setup it leaves speedPhase and trackingPhase alone, and it
     * does nothing once the fragment is detached.
     */
    public final void loadMovieSettings(int index) {
        if (getActivity() == null) return;
        EditData editData = EditData.getInstance(getActivity());
        movieConfig = editData.getEditRange(index);
        if (editData.quaternionMap.get(index) != null) {
            viewPoint = editData.quaternionMap.get(index);
        } else {
            viewPoint = FragmentTransactions.identityQuaternion();
        }
        if (editData.rotateDegreeMap.get(index) != null) {
            rotateDegree = editData.rotateDegreeMap.get(index);
        } else {
            rotateDegree = 0.0F;
        }
        if (editData.cropScaleMap.get(index) != null) {
            fovScale = editData.cropScaleMap.get(index);
        } else {
            fovScale = -1.0F;
        }
    }

    /**
     * Restarts surface updates at once, then on the UI thread hides the still preview image and
     * shows the surface. The view swap is skipped if onDetach has cleared either view in the
     * meantime.
     */
    public final void showPreviewSurface() {

        previewView.setStartUpdateSurface(true);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (previewImage != null) {
                    if (previewView != null) {
                        previewImage.setImageBitmap(null);
                        previewImage.setVisibility(View.GONE);
                        previewView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Does nothing while movieConfig is null. Otherwise it drops the old result, resets both
     * phases through updateModes, and loads the tracking file only if the range has a tracking
     * part.
     */
    public final void resetTrackingResult() {
        if (movieConfig != null) {
            trackingResult = null;
            updateModes();
            if (movieConfig.hasTrackingRange()) {
                trackingResult = new FrameSource(movieConfig.trackingFilePath);
            }
        }
    }

    /**
     * Returns 0 when there is no player.
     */
    public final long currentPlaybackTime() {
        if (player != null) {
            return player.getPosition();
        }
        return 0L;
    }

    /**
     * Any stored scale other than -1 goes to the renderer's gyro data unchanged; -1 is replaced by
     * a fixed default.
     */
    public final void applyFovScale() {
        float fovTimes = fovScale;
        if (fovTimes == -1.0F) {
            fovTimes = 1.2927563F;
        }
        previewView.renderer.gyroData.setCurrentFovTimes(fovTimes);
    }

    /**
     * A missing clip entry for currentIndex leaves the view's total frame count unchanged.
     */
    public final void applyTotalFrames() {
        EditData editData = EditData.getInstance(getActivity());
        if (editData.getClipFiles().get(currentIndex) != null) {
            previewView.setTotalFrames(editData.getClipFiles().get(currentIndex).frameCount);
        }
    }

    /**
     * Rotation is always pushed; the view point is pushed only when it is non-null.
     */
    public final void applyViewSettings() {

        previewView.setLastRotateDegree(rotateDegree);
        if (viewPoint != null) {
            previewView.setLastViewPoint(viewPoint);
        }
    }

    /**
     * Notifies the host first, stops the player only when asked, and always clears seekPending.
     * selectMovie passes whether the controller was in state 17.
     */
    public final void finishPlayback(boolean shouldStop) {
        if (host != null) {
            host.onPlaybackReset();
        }
        if (shouldStop) {
            if (player != null) {
                player.stopPlayer();
            }
        }
        seekPending = false;
    }

    /**
     * Pauses under the controller lock and records state 16, but only when the native player
     * exists and is ready; otherwise it does nothing.
     */
    public final void pausePlayer() {
        PlaybackController controller = player;
        if (controller != null) {
            synchronized (controller) {
                NativePlayer nativePlayer = controller.nativePlayer;
                if (nativePlayer != null && controller.ready) {
                    nativePlayer.pause();
                    controller.state = 16;
                }
            }
        }
    }

    /**
     * Returns the native player to speed 1.0 and then sets the playing flag to trackingActive.
     * That flag is true only for tool ordinals 1 and 3, as onCreate sets it.
     */
    public final void resetPlaybackSpeed() {
        PlaybackController controller = player;
        if (controller != null) {
            synchronized (controller) {
                NativePlayer nativePlayer = controller.nativePlayer;
                if (nativePlayer != null && controller.ready) {
                    nativePlayer.setSpeed(1.0F);
                }
            }
        }
        if (player != null) {
            player.setPlaying(trackingActive);
        }
    }

    /**
     * Switches to the clip at index, without the file-existence check or play-order logic of
     * resetPreviewIndex. Settings are loaded before prepareMovie so that applyViewSettings and
     * applyFovScale inside it see the new clip's values. A new controller is made only when one
     * already exists, and loadVideo runs at once if its native player is ready.
     */
    public final void restartPlayback(int index, boolean autoPlay) {
        host.onSyncStart();
        // Rendering stays suspended while the player and movie info are swapped, and resumes at
        // the end.
        previewView.renderSuspended = true;
        resetting = true;
        resetPlaybackSpeed();
        loadMovieSettings(index);
        prepareMovie(index);
        movieSwitched = true;
        // autoPlay becomes the tracking flag passed to prepare. When editTool is set,
        // updateTrackingFlag in the prepare task overwrites it.
        isTrackingEnabled = autoPlay;
        if (player != null) {
            player.release();
            player = new PlaybackController(getActivity());
            player.listener = this;
            previewView.setMovieInfo(movieInfo);
            previewView.waitAndUpdateRender();
            PlaybackController controller = player;
            synchronized (controller) {
                NativePlayer nativePlayer = controller.nativePlayer;
                if (nativePlayer != null && controller.ready) {
                    nativePlayer.loadVideo();
                }
            }
        }
        resetting = false;
        previewView.renderSuspended = false;

        host.onSwitchFinished();
    }

    /**
     * Chooses the next clip from previewState, checks that its file exists and rebuilds the player
     * for it. Example for case 0: with play order [4, 7, 9] and currentIndex 7, the loop stops at
     * 1, the index becomes 2 and clip 9 follows. With currentIndex 9 the index becomes 3, past the
     * end, so the choice wraps to 4. A currentIndex not in the list also wraps to the first entry.
     */
    public final void resetPreviewIndex(boolean autoPlay) {
        // A reset is ignored while another is in progress. The flag is cleared as the new clip's
        // player is prepared, and at the end here.
        if (!resetting) {

            host.onSyncStart();

            previewView.renderSuspended = true;

            resetting = true;

            resetPlaybackSpeed();

            int nextVideoIndex;
            switch (FileNameUtils.ordinal(previewState)) {
                case 0:
                    int playOrderIndex = 0;
                    for (int i : movieIndexes) {
                        if (i == currentIndex) {
                            break;
                        }
                        playOrderIndex++;
                    }
                    nextVideoIndex = movieIndexes.get(0);
                    playOrderIndex++;
                    if (playOrderIndex < movieIndexes.size()) {
                        nextVideoIndex = movieIndexes.get(playOrderIndex);
                    }
                    break;
                case 1:
                    nextVideoIndex = currentIndex;
                    break;
                case 2:
                    Logger.debug("resetPreviewIndex - NON_LOOP_MODE");
                    host.onLoopModeReset();
                    nextVideoIndex = currentIndex;
                    // In this mode the same clip is loaded again with autoPlay forced off.
                    autoPlay = false;
                    break;
                default:
                    // For any other state the current clip and player stay as they are, apart from
                    // the speed reset above.
                    nextVideoIndex = -1;
                    break;
            }

            if (nextVideoIndex != -1 && getActivity() != null) {
                EditData editData = EditData.getInstance(getActivity());
                // indexMap maps clip keys to file paths. A missing file is reported to the host
                // and the old player is kept.
                if (!new File(editData.indexMap.get(Integer.valueOf(nextVideoIndex))).exists()) {
                    host.onMovieError(nextVideoIndex);
                } else {
                    Logger.debug("resetPreviewIndex - nextVideoIndex:" + nextVideoIndex);
                    if (player != null) {
                        player.release();
                    }
                    movieSwitched = true;
                    isTrackingEnabled = autoPlay;

                    // Settings are reloaded only for a different clip. Replaying the same clip
                    // keeps the in-memory view point, rotation and scale.
                    if (nextVideoIndex != currentIndex) {
                        loadMovieSettings(nextVideoIndex);
                    }
                    prepareMovie(nextVideoIndex);
                    player = new PlaybackController(getActivity());
                    player.listener = this;
                    // prepareMovie has already set currentIndex to the next clip, so this is the
                    // new clip's info.
                    previewView.setMovieInfo(editData.getClipFiles().get(currentIndex));
                    previewView.waitAndUpdateRender();
                }
            }
            resetting = false;
            previewView.renderSuspended = false;
        }
    }

    /**
     * Sets each phase to its starting value: 1 when the edit range has that kind of range, 4 when
     * not. movieConfig must be non-null.
     */
    public final void updateModes() {
        if (movieConfig.hasSpeedRange()) {
            speedPhase = 1;
        } else {
            speedPhase = 4;
        }
        if (movieConfig.hasTrackingRange()) {
            trackingPhase = 1;
        } else {
            trackingPhase = 4;
        }
    }

    /**
     * Writes the tracking buffer built by finishTracking to its path, replacing any existing file.
     * If the old file cannot be deleted, createNewFile returns false and the write is skipped with
     * a warning. After the bytes are copied out, the byte buffer's position returns to 0 so the
     * same buffer can be written again.
     */
    public final void saveTrackingInfo() {
        FrameSource result = previewView.renderer.trackingResults;
        if (result != null) {
            TrackingBuffer buffer = result.buffer;
            if (buffer != null) {
                buffer.file = new File(buffer.path);
                if (!buffer.file.delete()) {
                    Logger.warn("TrackingInfoBinaryFile delete failed.");
                }
                try {
                    buffer.created = buffer.file.createNewFile();
                } catch (IOException e) {
                    Logger.warn("could not create tracking info file!");
                }
                if (buffer.created) {
                    FileOutputStream stream = null;
                    try {
                        stream = new FileOutputStream(buffer.file);
                        // finishTracking fills the buffer through a double view that has its own
                        // position, so this byte buffer is still at 0 and its whole capacity is
                        // copied.
                        byte[] bytes = new byte[buffer.byteBuffer.remaining()];
                        buffer.byteBuffer.get(bytes);
                        ((Buffer) buffer.byteBuffer).position(0);
                        stream.write(bytes);
                    } catch (IOException e) {
                        Logger.warn("the file can not be write, please create a new instance and write to a new file.");
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                Logger.warn("file save error.");
                            }
                        }
                    }
                } else {
                    Logger.warn("the file can not be write, please create a new instance and write to a new file.");
                }
            }
        }
    }

    /**
     * Clamps the target to 45 ms before the clip's duration, then clears the native player's
     * queued tasks and posts a SeekTask, so only the latest seek runs. Example: time 10000 on an
     * 8000 ms clip seeks to 7955.
     */
    public final void seekTo(long time) {
        if (player != null) {
            int position = (int) Math.min(time, EditData.getInstance(getContext()).getClipFiles().get(Integer.valueOf(currentIndex)).durationMs - 45L);
            PlaybackController controller = player;
            long seekPosition = position;
            synchronized (controller) {
                NativePlayer nativePlayer = controller.nativePlayer;
                if (nativePlayer != null && controller.ready) {
                    nativePlayer.seekPosition = seekPosition;
                    Handler handler = nativePlayer.handler;
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                        nativePlayer.handler.post(new SeekTask(nativePlayer));
                    }
                }
            }
        }
    }

    /**
     * Keeps the degree so that applyViewSettings reapplies it, for example when the same clip is
     * replayed.
     */
    public final void setRotation(float degree) {
        rotateDegree = degree;
        previewView.setRotateDegree(degree);
    }

    /**
     * Advances speedPhase by comparing the given position directly with the speedRange bounds.
     * Phase 1 moves to 2 once the start is reached and switches the native player to the range's
     * play rate. Phase 2 moves to 3 at the end and restores speed 1.0. Before the range, and when
     * there is no range, the playing flag is kept off.
     */
    public final void updateSpeedPhase(long duration) {
        if (speedPhase == 4) {
            if (player != null && player.playing) {
                player.setPlaying(false);
            }
        } else {
            if (speedPhase == 1) {
                if (movieConfig.speedRange.start <= duration) {
                    speedPhase = 2;
                    final float playRate = movieConfig.playRate;
                    if (player != null) {
                        synchronized (player) {
                            NativePlayer nativePlayer = player.nativePlayer;
                            if (nativePlayer != null && player.ready) {
                                nativePlayer.setSpeed(playRate);
                            }
                        }
                    }
                    if (player != null) {
                        player.setPlaying(true);
                    }
                } else {
                    if (player != null && player.playing) {
                        player.setPlaying(false);
                    }
                }
            }
            // Checked after the phase 1 step, so one call can pass straight through phase 2. For
            // example, a range of 2000 to 5000 and a position of 6000 end in phase 3 in a single
            // call.
            if (speedPhase == 2 && movieConfig.speedRange.end <= duration) {
                speedPhase = 3;
                // resetPlaybackSpeed sets playing to trackingActive; the next step then forces it
                // off.
                resetPlaybackSpeed();
                if (player != null) {
                    player.setPlaying(false);
                }
            }
        }
    }

    /**
     * Pauses, prepares the native player for seeking and queues a SeekTask to the position,
     * clamped as in seekTo. It then restores normal speed and marks seekPending, even when there
     * is no player.
     */
    public final void onSeekStarted(int time) {
        if (player != null) {
            int position = (int) Math.min(time, EditData.getInstance(getContext()).getClipFiles().get(Integer.valueOf(currentIndex)).durationMs - 45L);
            PlaybackController controller = player;
            synchronized (controller) {
                NativePlayer nativePlayer = controller.nativePlayer;
                if (nativePlayer != null && controller.ready) {
                    nativePlayer.pause();
                    NativePlayer seekingPlayer = controller.nativePlayer;
                    seekingPlayer.prepareSeek();
                    seekingPlayer.seekPosition = position;
                    Handler handler = seekingPlayer.handler;
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                        seekingPlayer.handler.post(new SeekTask(seekingPlayer));
                    }
                }
            }
            resetPlaybackSpeed();
        }
        seekPending = true;
    }

    /**
     * Reads the state under one lock and pauses under a second. The player field is read again in
     * between, so if a controller is swapped in meanwhile, the new one is paused.
     */
    public final void pauseIfPlaying() {
        PlaybackController controller = player;
        if (controller != null) {
            int state;
            synchronized (controller) {
                state = controller.state;
            }
            if (state == 17) {
                PlaybackController current = player;
                synchronized (current) {
                    NativePlayer nativePlayer = current.nativePlayer;
                    if (nativePlayer != null && current.ready) {
                        nativePlayer.pause();
                        current.state = 16;
                    }
                }
            }
        }
    }

    /**
     * Resets both phases. For an index other than -1 it asks the native player to play that clip
     * next. For -1 it clears the loading-next flag, records in resumeAfterStop whether the
     * controller was in state 17, and queues a StopTask after dropping pending tasks. In both
     * cases finishPlayback runs on the listener, and it stops the player if the state read
     * afterwards is 17.
     */
    public final void selectMovie(int index) {
        updateModes();
        if (index != -1) {
            PlaybackController controller = player;
            if (controller != null) {
                synchronized (controller) {
                    NativePlayer nativePlayer = controller.nativePlayer;
                    if (nativePlayer != null && controller.ready) {
                        int previousState = controller.state;
                        nativePlayer.playNext(index);
                        boolean wasPlaying = controller.state == 17;
                        ((TrackingPreviewFragment) controller.listener).finishPlayback(wasPlaying);
                    }
                }
            }
        } else {
            PlaybackController controller = player;
            if (controller != null) {
                synchronized (controller) {
                    NativePlayer nativePlayer = controller.nativePlayer;
                    if (nativePlayer != null && controller.ready) {
                        boolean resumeAfterStop = controller.state == 17;
                        nativePlayer.loadingNext.set(false);
                        nativePlayer.resumeAfterStop = resumeAfterStop;
                        Handler handler = nativePlayer.handler;
                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                            nativePlayer.handler.post(new StopTask(nativePlayer));
                        }
                        boolean wasPlaying = controller.state == 17;
                        ((TrackingPreviewFragment) controller.listener).finishPlayback(wasPlaying);
                    }
                }
            }
        }
    }

    /**
     * Stops native tracking, turns the renderer's collected points into a TrackingBuffer, and
     * returns the renderer to non-tracking mode. The buffer holds a four-double header (start,
     * end, offsetX, offsetY) followed by one value set for each frame from start to end. The
     * points and renderer flags are reset whether or not any points were collected.
     */
    public final void finishTracking() {
        PlaybackController controller = player;
        if (controller != null && previewView != null) {
            synchronized (controller) {
                NativePlayer nativePlayer = controller.nativePlayer;
                if (nativePlayer != null) {
                    nativePlayer.setTracking(false);
                }
            }

            PreviewRenderer renderer = previewView.renderer;
            FrameSource result = renderer.trackingResults;
            if (result != null) {
                ArrayList pendingPoints = result.pendingPoints;
                if (!pendingPoints.isEmpty()) {
                    // lastPoint starts as the first point, so the first iteration always clears
                    // points (its time equals itself) and drops anything left over from an earlier
                    // run.
                    FrameSource.TrackingPoint lastPoint = (FrameSource.TrackingPoint) pendingPoints.get(0);
                    Iterator iterator = pendingPoints.iterator();
                    ArrayList points = result.points;
                    // A point not later than its predecessor starts a new run; only the last run is kept
                    while (iterator.hasNext()) {
                        FrameSource.TrackingPoint point = (FrameSource.TrackingPoint) iterator.next();
                        // Example: pending times 10, 11, 5, 6, 7 leave points 5, 6, 7, so
                        // startTime becomes 5 and endTime 7.
                        if (point.time <= lastPoint.time) {
                            points.clear();
                        }
                        points.add(point);
                        lastPoint = point;
                    }
                    pendingPoints.clear();

                    result.finished = true;

                    result.startTime = ((FrameSource.TrackingPoint) points.get(0)).time;
                    if (points.size() > 1 && ((FrameSource.TrackingPoint) points.get(1)).time <= result.startTime) {
                        result.startTime = ((FrameSource.TrackingPoint) points.get(1)).time;
                        points.remove(0);
                    }
                    result.endTime = ((FrameSource.TrackingPoint) points.get(points.size() - 1)).time;

                    Logger.debug("Tracking result  - TrackingStart:" + result.startTime + ", TrackingEnd:" + result.endTime);

                    // The buffer gets the tracking file path, time range and offsets;
                    // saveTrackingInfo later writes it out.
                    TrackingBuffer buffer = new TrackingBuffer(result.trackingFilePath);
                    result.buffer = buffer;
                    buffer.startTime = result.startTime;
                    buffer.endTime = result.endTime;
                    buffer.offsetY = result.offsetY;
                    buffer.offsetX = result.offsetX;

                    // Capacity is (end - start + 2) * 32 bytes. Each 32-byte slot fits four
                    // doubles: one slot per frame from start to end, plus one for the header. For
                    // times 5 to 7 that is 5 * 32 = 160 bytes. Byte order is native.
                    if (result.tracker != null) {
                        (buffer.byteBuffer = ByteBuffer.allocateDirect((int) (buffer.endTime - buffer.startTime + 2L) * 32)).order(ByteOrder.nativeOrder());
                        ((Buffer) buffer.byteBuffer).position(0);
                        ((Buffer) (buffer.doubleBuffer = buffer.byteBuffer.asDoubleBuffer())).position(0);
                        buffer.doubleBuffer.put(buffer.startTime);
                        buffer.doubleBuffer.put(buffer.endTime);
                        buffer.doubleBuffer.put(buffer.offsetX);
                        buffer.doubleBuffer.put(buffer.offsetY);

                        // Write every point and fill the frames between two points with smoothed values
                        int i = 0;
                        // Each point is appended once, and the frames in each gap before the next
                        // point are filled with smoothed values. Example: points at frames 5 and 8
                        // append 5, then smoothed values for 6 and 7, then 8 on the next pass as
                        // the last point.
                        while (i < points.size()) {
                            FrameSource.TrackingPoint point = (FrameSource.TrackingPoint) points.get(i);
                            if (i == points.size() - 1) {
                                result.buffer.append(point.values);
                                break;
                            }
                            i++;
                            FrameSource.TrackingPoint nextPoint = (FrameSource.TrackingPoint) points.get(i);
                            long frame = point.time;
                            double[] values = point.values;
                            result.buffer.append(values);

                            while (true) {
                                frame += 1L;
                                long nextTime = nextPoint.time;
                                if (frame >= nextTime) {
                                    break;
                                }
                                TrackerCSRT tracker = result.tracker;
                                double qx = values[0];
                                double qy = values[1];
                                double qz = values[2];
                                double qw = values[3];
                                double[] nextValues = nextPoint.values;
                                // smooth receives both quaternion value sets, the current frame
                                // and the two endpoint times; its first four arguments are zeros.
                                double[] interpolated = tracker.smooth(0.0, 0.0, 0.0, 0.0, qx, qy, qz, qw,
                                        nextValues[0], nextValues[1], nextValues[2], nextValues[3],
                                        frame, point.time, nextTime);
                                result.buffer.append(interpolated);
                            }
                        }
                    }
                    // points is emptied once the buffer holds its data, so the next tracking run
                    // starts fresh.
                    points.clear();
                }
            }

            renderer.externalMode = false;

            // Clearing trackingReady under TRACKING_LOCK and calling notifyAll wakes any thread
            // waiting on that lock, so it sees that tracking has stopped.
            Object lock = PreviewRenderer.TRACKING_LOCK;
            synchronized (lock) {
                renderer.trackingReady = false;
                lock.notifyAll();
            }
            renderer.gyroData.stopTracking();

            // Asks the renderer's owner for its surface view. On the tracking page, the player of
            // that view's listener stops playing and one more frame is requested.
            PreviewSurfaceView surfaceView = ((PreviewSurfaceView.FrameTimeProvider) renderer.owner).getSurfaceView();
            if (surfaceView.trackingPage) {
                PlaybackController surfacePlayer = ((TrackingPreviewFragment) surfaceView.eventListener).player;
                if (surfacePlayer != null) {
                    surfacePlayer.setPlaying(false);
                }
                surfaceView.requestRender();
            }

            renderer.trackPanControl = false;

            renderer.trackingReady = false;

            renderer.trackingPos = null;
        }
    }

    /**
     * Reads the current clip's frame rate, posts the player prepare to the init thread, and
     * immediately hands the tracker and stored view settings to the preview; it returns the frame
     * rate. Synchronizing on this keeps this method and its Uri variant from interleaving.
     */
    public final float startUpdateTracking(final Surface surface) {
        synchronized (this) {
            if (getActivity() != null) {
                try {
                    frameRate = EditData.getInstance(getActivity()).getClipFiles().get(currentIndex).frameRate;
                } catch (NullPointerException unused) {
                    Logger.debug("NullPointerException detected.");
                    return 29.97F;
                }
            }

            initHandler.post(new Runnable() {
                @Override
                public final void run() {
                    EditData.TimeSpan range = movieConfig.trimRange;
                    long endTime = range.end;
                    updateTrackingFlag(TrackingPreviewFragment.this);
                    // A clip switch ends here: the new clip's ready report and play ticks count.
                    resetting = false;
                    movieSwitched = false;

                    if (player != null) {
                        // A pending time is used once, with tracking off for that start. Otherwise
                        // playback starts at the trim start for tool ordinals 0, 1 and 3, and at 0
                        // for the others or a null tool.
                        long time = pendingTime;
                        if (time == -1L) {
                            long startPosition;
                            EditorConfig.EditTool tool = editTool;
                            if (tool != null) {
                                int ordinal = tool.ordinal();
                                if (ordinal == 0 || ordinal == 1 || ordinal == 3) {
                                    startPosition = range.start;
                                } else {
                                    startPosition = 0L;
                                }
                            } else {
                                Logger.debug("mActivity name is null");
                                startPosition = 0L;
                            }
                            player.prepare(movieUri, surface, startPosition, frameRate, isTrackingEnabled, trackingActive);
                        } else {
                            player.prepare(movieUri, surface, time, frameRate, false, trackingActive);
                            pendingTime = -1L;
                        }
                    }
                }
            });
            previewView.setTracker(trackingResult);
            host.onTrackingStarted();
            applyViewSettings();
            applyTotalFrames();
            applyFovScale();
        }
        return frameRate;
    }

    /**
     * Follows the same sequence as startUpdateTracking, except that prepareWithUri also receives
     * the gyro data's getCurrentXmlData value parsed as a Uri.
     */
    public final float startUpdateTrackingWithUri(final Surface surface) {
        synchronized (this) {
            if (getActivity() != null) {
                try {
                    frameRate = EditData.getInstance(getActivity()).getClipFiles().get(currentIndex).frameRate;
                } catch (NullPointerException unused) {
                    Logger.debug("NullPointerException detected.");
                    return 29.97F;
                }
            }

            initHandler.post(new Runnable() {
                @Override
                public final void run() {
                    EditData.TimeSpan range = movieConfig.trimRange;
                    long endTime = range.end;
                    updateTrackingFlag(TrackingPreviewFragment.this);
                    // A clip switch ends here: the new clip's ready report and play ticks count.
                    resetting = false;
                    movieSwitched = false;

                    if (player != null) {
                        if (pendingTime == -1L) {
                            long startPosition;
                            EditorConfig.EditTool tool = editTool;
                            if (tool != null) {
                                int ordinal = tool.ordinal();
                                if (ordinal == 0 || ordinal == 1 || ordinal == 3) {
                                    startPosition = range.start;
                                } else {
                                    startPosition = 0L;
                                }
                            } else {
                                Logger.debug("mActivity name ia null");
                                startPosition = 0L;
                            }
                            player.prepareWithUri(movieUri, Uri.parse(gyroData.getCurrentXmlData()), surface, startPosition, frameRate, isTrackingEnabled, trackingActive);
                        } else {
                            player.prepareWithUri(movieUri, Uri.parse(gyroData.getCurrentXmlData()), surface, pendingTime, frameRate, false, trackingActive);
                            pendingTime = -1L;
                        }
                    }
                }
            });
            previewView.setTracker(trackingResult);
            host.onTrackingStarted();
            applyViewSettings();
            applyTotalFrames();
            applyFovScale();
        }
        return frameRate;
    }

    /**
     * trackingRange bounds are multiplied by 1000 and divided by frameRate before being compared
     * with timeMs. Example: a start of 60 at 30 gives 2000, so timeMs 2000 moves phase 1 to 2.
     * Both steps can happen in one call.
     */
    public final void updateTrackingPhase(long timeMs) {
        if (trackingPhase == 1 && movieConfig.trackingRange.start * 1000.0F / frameRate <= timeMs) {
            trackingPhase = 2;
        }
        if (trackingPhase == 2 && movieConfig.trackingRange.end * 1000.0F / frameRate <= timeMs) {
            trackingPhase = 3;
        }
    }

    /**
     * Reports the end of the trimmed span to the host and returns true. Under an
     * AbstractPreviewFragmentActivity only the trim end counts; anywhere else a position before
     * the trim start also counts as the end. Example: with trim 1000 to 4000, position 500 returns
     * true only outside that activity type.
     */
    public final boolean isAtEnd(long duration) {
        if (getActivity() instanceof AbstractPreviewFragmentActivity) {
            if (movieConfig.trimRange.end <= duration) {
                host.onPlaybackEnded();
                return true;
            }
        } else {
            EditData.TimeSpan range = movieConfig.trimRange;
            if (duration < range.start || range.end <= duration) {
                host.onPlaybackEnded();
                return true;
            }
        }
        return false;
    }

    /**
     * Skipped while detached, so the current list stays in place.
     */
    public final void loadMovieIndexes() {
        if (getActivity() != null) {
            movieIndexes = EditData.getInstance(getActivity()).getPlayOrder();
        }
    }

    /**
     * Installs a new range and restarts both phases at 1 or 4. With a speed range the playing flag
     * is turned on; without one normal speed is restored and playing follows trackingActive.
     */
    public final void setMovieConfig(EditData.EditRange range) {
        movieConfig = range;
        if (range.hasSpeedRange()) {
            speedPhase = 1;
            if (player != null) {
                player.setPlaying(true);
            }
        } else {
            speedPhase = 4;
            resetPlaybackSpeed();
        }
        if (movieConfig.hasTrackingRange()) {
            trackingPhase = 1;
        } else {
            trackingPhase = 4;
        }
    }

    /**
     * Makes index the current clip. It waits briefly for any draw in progress, then loads the
     * clip's info, URI and gyro data, rebuilds the tracking result, tells the host, and applies
     * view settings, frame total and scale. The view values come from the fields, so callers that
     * change clip run loadMovieSettings first.
     */
    public final void prepareMovie(int index) {

        Context context = getActivity();
        if (context != null) {

            // Wait up to about 100 ms for the renderer to finish drawing
            int i = 0;
            // Each sleep adds 5 to i, so after 20 sleeps, about 100 ms, it carries on even if
            // drawing continues. An interrupt skips the increment and the wait is retried.
            while (previewView.renderer.isDrawing) {
                if (i >= 100) {
                    break;
                }
                try {
                    Thread.sleep(5L);
                    i += 5;
                } catch (InterruptedException unused) {
                    Logger.debug("InterruptedException detected.");
                }
            }
            EditData editData = EditData.getInstance(context);
            currentIndex = index;
            movieInfo = editData.getClipFiles().get(currentIndex);
            movieUri = movieInfo.uri;
            GyroData gyroData = movieInfo.gyroData;
            gyroData.setMovieId(movieInfo.orientation);
            this.gyroData = gyroData;
            resetTrackingResult();

            host.onMovieIndexChanged(currentIndex);
            applyViewSettings();
            applyTotalFrames();
            applyFovScale();
        }
    }

    /**
     * Starts the init thread, which onCreate's setup task is posted to, and keeps the context as
     * host only if it implements PreviewHost. The tracking result is rebuilt here only when
     * movieConfig is already set.
     */
    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof PreviewHost) {
            host = (PreviewHost) context;
        }

        initThread = new HandlerThread("initializeThread");

        initThread.start();

        initHandler = new Handler(initThread.getLooper());

        if (movieConfig != null) {

            trackingResult = null;

            if (movieConfig.hasTrackingRange()) {
                trackingResult = new FrameSource(movieConfig.trackingFilePath);
            }
        }

        // new Handler() binds to the looper of the thread that runs onAttach.
        messageHandler = new Handler() {
            @Override
            public final void handleMessage(Message message) {
                // Message 1 with a non-null bitmap shows the still image in place of the surface,
                // the reverse of showPreviewSurface.
                if (message.what == 1) {
                    Bitmap bitmap = (Bitmap) message.obj;
                    if (TrackingPreviewFragment.this.previewImage != null && TrackingPreviewFragment.this.previewView != null) {
                        if (bitmap != null) {
                            TrackingPreviewFragment.this.previewImage.setImageBitmap(bitmap);
                            TrackingPreviewFragment.this.previewImage.setVisibility(View.VISIBLE);
                            TrackingPreviewFragment.this.previewView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        };
    }

    /**
     * Resolves which clip to show from the arguments, then posts the rest of the setup to the init
     * thread: the edit range, view values, phases, tracking result, a new controller and the
     * next-movie thread. Without edit data, the posted task does nothing.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EditData editData = null;
        if (getActivity() != null) {
            editData = EditData.getInstance(getActivity());
        }
        final EditData cachedEditData = editData;
        if (cachedEditData != null) {
            movieIndexes = cachedEditData.getPlayOrder();
            Bundle arguments = getArguments();
            if (arguments != null) {
                editTool = (EditorConfig.EditTool) arguments.getSerializable("current_activity_name");
                if (editTool != null) {
                    int ordinal = editTool.ordinal();
                    // trackingActive is set only here: true for tool ordinals 1 and 3, false for
                    // the others.
                    if (ordinal != 1 && ordinal != 3) {
                        trackingActive = false;
                    } else {
                        trackingActive = true;
                    }
                }
                if (getArguments().containsKey("current_index")) {
                    currentIndex = getArguments().getInt("current_index");
                } else {
                    // Without an index argument the first clip in play order is used, so the play
                    // order must not be empty.
                    currentIndex = movieIndexes.get(0);
                }
                if (getArguments().containsKey("current_time")) {
                    pendingTime = getArguments().getLong("current_time");
                }
                String filePath = cachedEditData.indexMap.get(currentIndex);
                // If the chosen clip's file is missing, the first clip in play order whose file
                // exists is used and playback starts at time 0. If no file exists, the index is
                // left unchanged.
                if (!(filePath != null && new File(filePath).exists())) {
                    List<Integer> playOrder = cachedEditData.getPlayOrder();
                    for (int i : playOrder) {
                        String candidatePath = cachedEditData.indexMap.get(i);
                        if (candidatePath != null && new File(candidatePath).exists()) {
                            currentIndex = i;
                            pendingTime = 0L;
                            break;
                        }
                    }
                }
            }
            movieInfo = cachedEditData.getClipFiles().get(currentIndex);
            // A missing clip entry is reported only if onAttach found a host.
            if (movieInfo != null) {
                GyroData gyroData = movieInfo.gyroData;
                gyroData.setMovieId(movieInfo.orientation);
                this.gyroData = gyroData;
                movieUri = movieInfo.uri;
            } else if (host != null) {
                Logger.warn("file not found. file index is " + currentIndex);

                host.onMovieError(currentIndex);
            }
        }
        initHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (cachedEditData != null) {

                    movieConfig = cachedEditData.getEditRange(currentIndex);

                    // Unlike loadMovieSettings, a missing map entry here keeps the field's current
                    // value.
                    if (cachedEditData.quaternionMap.get(currentIndex) != null) {
                        viewPoint = cachedEditData.quaternionMap.get(currentIndex);
                    }

                    if (cachedEditData.cropScaleMap.get(currentIndex) != null) {
                        fovScale = cachedEditData.cropScaleMap.get(currentIndex);
                    }

                    if (cachedEditData.rotateDegreeMap.get(currentIndex) != null) {
                        rotateDegree = cachedEditData.rotateDegreeMap.get(currentIndex);
                    }

                    if (movieConfig != null) {
                        if (movieConfig.hasSpeedRange()) {
                            speedPhase = 1;
                        }
                        if (movieConfig.hasTrackingRange()) {
                            trackingPhase = 1;
                        }
                    }

                    // resetTrackingResult runs updateModes, so the phases set just above are
                    // computed again from the same range.
                    resetTrackingResult();

                    if (player != null) {
                        player.release();
                    }
                    player = new PlaybackController(getActivity());
                    player.listener = TrackingPreviewFragment.this;

                    // Started here and quit in onDestroy.
                    nextMovieThread = new HandlerThread("LoadNextMovie");

                    nextMovieThread.start();
                }
            }
        });
    }

    /**
     * Binds the views, registers this fragment as the surface's event and frame listener, and
     * configures the renderer for the current clip: a calibration frame offset from shared
     * preferences and tool-dependent flags. host.onViewReady is called even when the clip entry is
     * missing or setMovieInfo fails.
     */
    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, Bundle savedInstanceState) {
        View inflate = layoutInflater.inflate(R.layout.movie_trimmer_fragment_preview, viewGroup, false);
        EditData instance = EditData.getInstance(viewGroup.getContext());

        previewView = (PreviewSurfaceView) inflate.findViewById(R.id.editPreview);

        previewImage = (ImageView) inflate.findViewById(R.id.previewBitmap);

        secondaryImage = (ImageView) inflate.findViewById(R.id.grainBitmap);

        previewView.setEventFromPreviewSurfaceViewListener(TrackingPreviewFragment.this);

        overlayImage = (ImageView) inflate.findViewById(R.id.ILCEBitmap);

        containerView = inflate;

        targetCursor = inflate.findViewById(R.id.targetCursor);

        previewView.setTrackingOperatingListener(new SurfaceCallbackAdapter(TrackingPreviewFragment.this));

        EditData.ClipFile clipFile = instance.getClipFiles().get(currentIndex);
        if (clipFile != null) {
            if (!previewView.setMovieInfo(clipFile)) {
                host.onPreviewError();
            } else {
                previewView.setCustomFrameAvailableListener(TrackingPreviewFragment.this);

                Context context = viewGroup.getContext();
                PreviewRenderer renderer = previewView.renderer;
                if (renderer != null) {
                    // Proxy clips and other clips read separate preference keys, each defaulting
                    // to 0.
                    if (renderer.clipFile.isProxy) {
                        renderer.offsetFrameCount = PreferenceManager.getDefaultSharedPreferences(context)
                                .getInt("calibration_frame_count_proxy", 0);
                    } else {
                        renderer.offsetFrameCount = PreferenceManager.getDefaultSharedPreferences(context)
                                .getInt("calibration_frame_count_xavcs", 0);
                    }
                }

                if (editTool != null) {
                    int ordinal = editTool.ordinal();
                    // Ordinals 2, 3 and 4 turn on the renderer's tracking frame flag; ordinal 6
                    // clears bdc_isStarted.
                    if (ordinal == 2 || ordinal == 3 || ordinal == 4) {
                        if (previewView.renderer != null) {
                            previewView.renderer.tracking_frame_flag = true;
                        }
                    } else if (ordinal == 6) {
                        if (previewView.renderer != null) {
                            previewView.renderer.bdc_isStarted = false;
                        }
                    }
                } else {
                    Logger.debug("mActivity is null.");
                }
            }
        }

        host.onViewReady();

        return inflate;
    }

    /**
     * The player is released here but the reference is kept; the runnable posted in onDetach clears it
     * later.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
        gyroData = null;
        // quitSafely lets messages already due run before the thread's looper stops.
        if (nextMovieThread != null) {
            nextMovieThread.quitSafely();
            nextMovieThread = null;
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        // Teardown is posted to the init thread so it runs after any setup or prepare task still
        // queued there. Its last step quits that thread and drops initHandler, so nothing can be
        // posted to it afterwards.
        initHandler.post(new Runnable() {
            @Override
            public final void run() {
                host = null;
                previewView = null;
                if (previewImage != null) {
                    previewImage.setImageBitmap(null);
                    previewImage = null;
                }
                if (player != null) {
                    player.release();
                    player = null;
                }
                gyroData = null;
                movieIndexes = null;
                speedPhase = 0;
                trackingPhase = 0;
                previewState = 0;
                trackingResult = null;
                host = null;
                messageHandler = null;
                initThread.quit();
                initThread = null;
                initHandler = null;
            }
        });
    }

    @Override
    public final void onPause() {
        // Requires previewView to be set; onResume, unlike this method, checks for null.
        previewView.onPause();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (previewView != null) {
            previewView.onResume();
        }
    }

    /**
     * Callbacks that the hosting activity implements. onAttach keeps the context as host only if
     * it implements this interface, and most calls here assume a host is attached.
     */
    public interface PreviewHost {
        void onSwitchFinished();

        void onPlaybackEnded();

        void onSupportedSpeedsUpdated(ArrayList<PlaybackSpeed> speeds);

        void onPreviewError();

        void onTrackingStarted();

        void onSeekRequested();

        void onTrackingPrepared();

        void onPlaybackPaused();

        void onLoopModeReset();

        void onPlaybackReset();

        void onMovieError(int index);

        void onTimeRangeChanged(long duration, long position);

        void onMovieIndexChanged(int index);

        void onOverlayUpdated();

        long getPlaybackDuration();

        void onTrackingCleared();

        long getCurrentFrame();

        boolean isTrackingEnabled();

        void onSyncStart();

        void onViewReady();
    }
}
