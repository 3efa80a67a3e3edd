/*
 * Runs the tracking editor. onInitialized posts TrackingSetupTask, which backs up any saved
 * tracking file and shows the panel fragment. isIdle, isTargetSelecting and isTrackingActive move
 * in that order as the user arms the panel, plays and stops. play starts a pass with a new
 * FrameSource. onReplay stops the pass and turns the range view's position into a frame range on
 * the preview's config. saveTrackingData records undo actions in EditData, deletes backups and
 * exits, while onBeforeExit puts a backup back over the tracking file.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import util.FragmentTransactions;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.common.TrackingRangeView;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewRenderer;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewSurfaceView;

import logging.Logger;

import app.movie.core.EditorConfig;
import app.movie.core.FilePaths;

import edit.data.EditData;

import playback.PlaybackController;

import tracking.FrameSource;

import app.movie.ui.BasePlaybackActivity;

import app.album.ControlStopClickListener;
import app.album.EditRangeFragment;
import app.album.ErrorPanelFragment;
import app.album.ToggleClickListener;
import app.album.TrackingPreviewFragment;

/**
 * Tracking Activity
 */
public class TrackingActivity extends BasePlaybackActivity implements ErrorPanelFragment.ErrorPanelCallbacks,
        EditRangeFragment.TrackingRangeListener, TrackingRangeView.TrackingRangeListener {
    public static final int NO_TRACKING_INDEX = 0;
    /**
     * Set by ShowTrackingFragment, so it is null until that runnable has run; onPause and
     * onUserLeaveHint check for this before using it.
     */
    public ErrorPanelFragment trackingFragment;

    /**
     * True from the first overlay update after reset until tracking starts, stops or the movie
     * changes; while true, play runs and time updates move the right end of the range
     * view.
     */
    public boolean isTargetSelecting = false;
    /**
     * Set by play and cleared by onReplay; saveTrackingData checks it to stop a
     * running pass before saving.
     */
    public boolean isTrackingActive = false;
    /**
     * Starts true and is cleared by the first onOverlayUpdated on a clip with no saved range;
     * resetTrackingState sets it back to true so the start panel can be armed again.
     */
    public boolean isIdle = true;

    @Override
    public final EditorConfig.EditTool getPlayMode() {
        return EditorConfig.EditTool.TRACK;
    }

    @Override
    public final int getPlayerType() {
        return 3;
    }

    /**
     * Flips controlsFragment.isActive and the toggle button's look; the inactive state is drawn
     * at 0.4 alpha.
     */
    @Override
    public final void updateControls() {
        if (controlsFragment.isActive) {
            controlsFragment.toggleButton.setBackgroundResource(R.mipmap.ic_tracking_off);
            controlsFragment.toggleButton.setAlpha(0.4f);
            controlsFragment.isActive = false;
        } else {
            controlsFragment.toggleButton.setBackgroundResource(R.mipmap.ic_tracking_on);
            controlsFragment.toggleButton.setAlpha(1.0f);
            controlsFragment.isActive = true;
        }
    }

    /**
     * Does not pause playback: it only shows the tracking guide message, and the proceed button
     * has no listener, so it just closes the dialog. play calls this when no target is being
     * selected.
     */
    @Override
    public final void pause() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.tracking_frame_dialog_text);
        builder.setPositiveButton(R.string.dialog_proceed, null);
        builder.create().show();
    }

    @Override
    public final void onBeforeExit() {
        // The range is read from EditData for currentIndex, not from the preview's edited config,
        // so it reflects what was stored before this session.
        EditData.EditRange editRange = EditData.getInstance(this).getEditRange(currentIndex);
        if (editRange.hasTrackingRange()) {
            // listFiles returns null if the directory can't be read, which is why the length check
            // below guards against both null and empty.
            File[] backupFiles = new File(FilePaths.getFilesDirPath(this))
                    .listFiles(new EditData.BackupFileFilter());

            File trackingFile = new File(editRange.trackingFilePath);
            if (backupFiles != null && backupFiles.length > 0) {
                // Only the first matching backup is used; any others are left in place.
                File backupFile = backupFiles[0];

                if (trackingFile.exists() && !trackingFile.delete()) {
                    Logger.warn("RegularFile delete failed.  - filePath:" + trackingFile.getAbsolutePath());
                }

                try {
                    // Failures on the way are only logged, so the rename below is still tried even
                    // if the delete or create failed.
                    if (!trackingFile.createNewFile()) {
                        Logger.warn("RegularFile create failed.  - filePath:" + trackingFile.getAbsolutePath());
                    }
                } catch (IOException e) {
                    Logger.error("IOException detected.");
                }

                if (!backupFile.renameTo(trackingFile)) {
                    Logger.warn("Backup file rename failed.  - backupFile:" + backupFile.getAbsolutePath()
                            + ", renameTo:"
                            + trackingFile.getAbsolutePath());
                }

                if (!backupFile.delete()) {
                    Logger.warn("BackupFile delete failed.  - filePath:" + backupFile.getAbsolutePath());
                }
            } else {
                // With a saved range but no backup, the tracking file at the saved path is
                // removed.
                if (trackingFile.exists() && !trackingFile.delete()) {
                    Logger.warn("Temp tracking data file delete failed.  - filePath:" + trackingFile.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public final void onInitialized() {
        // Posting to the root view defers setup to a later turn of the UI thread's queue, after
        // this callback has returned.
        rootView.post(new TrackingSetupTask(this));
    }

    @Override
    public final void onPlayerReady() {
        controlsFragment.attachEventListeners(this);
    }

    @Override
    public final void play() {
        // isTargetSelecting is only set true by onOverlayUpdated, so play starts a pass only after
        // the user has armed the start panel.
        if (isTargetSelecting) {
            playerFragment.pauseIfPlaying();

            // Marks the session as unsaved and arms the stop and done buttons before the pass
            // starts.
            setupFinishButton();

            doneButton.setVisibility(View.INVISIBLE);
            playerFragment.secondaryImage.setVisibility(View.GONE);

            isTrackingActive = true;
            // Target picking is switched off for the length of the pass; onTrackingStarted and
            // resetTrackingState turn it back on.
            playerFragment.targetSelectable = false;
            playerFragment.previewView.setIsTargetMode(false);

            controlsFragment.createTrackingRangeView(this);
            controlsFragment.trackingRangeView.setEventListener(this);

            // Put the renderer into tracking mode and redraw if the view is on the tracking page
            TrackingPreviewFragment preview = playerFragment;
            PreviewRenderer renderer = preview.previewView.renderer;
            renderer.externalMode = true;
            renderer.trackPosFrame = true;
            renderer.trackPanControl = true;
            renderer.lastTrackedFrame = -1L;
            // Off the tracking page, no frame update or render is requested; the renderer
            // flags set above stay in place.
            PreviewSurfaceView surfaceView = ((PreviewSurfaceView.FrameTimeProvider) renderer.owner).getSurfaceView();
            if (surfaceView.trackingPage) {
                PlaybackController surfacePlayer = ((TrackingPreviewFragment) surfaceView.eventListener).player;
                if (surfacePlayer != null) {
                    surfacePlayer.setFrameUpdate(true);
                }
                surfaceView.requestRender();
            }
            // A new FrameSource for each pass, stored on the preview so onRangeRemoved and
            // resetTrackingState can stop it.
            FrameSource tracker = preview.trackingResult = new FrameSource(
                    FilePaths.getTrackingPath(preview.getContext(), preview.currentIndex));
            preview.previewView.setTracker(tracker);

            controlsFragment.resetToggle();
            PlaybackController player = playerFragment.player;
            if (player != null) {
                player.play();
            }

            // Range controls stay off during a pass; onReplay and onMovieSelected turn them
            // back on.
            controlsFragment.setControlsEnabled(false);
        } else {
            // No target armed yet: show the guide dialog and put the start panel back.
            pause();
            trackingFragment.showErrorPanel();
        }
    }

    @Override
    public final void onTrackingStarted() {
        // runOnUiThread runs the body at once on the UI thread and posts it otherwise, so this
        // callback may arrive from any thread.
        super.onTrackingStarted();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerFragment != null) {
                    playerFragment.secondaryImage.setVisibility(View.GONE);
                    playerFragment.previewView.setIsTrackingPage(true);
                    // A clip that already has a saved range can't be given a new target until it
                    // is reset.
                    if (playerFragment.movieConfig.hasTrackingRange()) {
                        playerFragment.targetSelectable = false;
                        playerFragment.previewView.setIsTargetMode(false);
                    } else {
                        playerFragment.targetSelectable = true;
                        playerFragment.previewView.setIsTargetMode(true);
                    }
                }
            }
        });
    }

    @Override
    public final void onRangeRemoved() {
        // The config object is changed in place and then handed back with setMovieConfig so the
        // preview sees the cleared range and path.
        EditData.EditRange editRange = playerFragment.movieConfig;
        editRange.trackingRange = null;
        editRange.trackingFilePath = null;
        playerFragment.setMovieConfig(editRange);

        // Stops the running FrameSource and drops it so a later resetTrackingState doesn't stop it
        // twice.
        if (playerFragment.trackingResult != null) {
            playerFragment.trackingResult.stop();
            playerFragment.trackingResult = null;
        }
    }

    @Override
    public final boolean isPlaying() {
        return playerFragment.targetTouched;
    }

    @Override
    public final void onClose() {
        // Closing the panel marks the session unsaved and arms the finish buttons, then clears all
        // tracking state.
        setupFinishButton();
        resetTrackingState();
    }

    @Override
    public final void onRetry() {
        // Retry from the panel goes through the full save path, which also ends with
        // confirmExit(true).
        saveTrackingData();
    }

    @Override
    public final void onOverlayUpdated() {
        // The start button is restyled only when getContext() is non-null; the flags change either way.
        if (isIdle && (!playerFragment.movieConfig.hasTrackingRange())) {
            ErrorPanelFragment fragment = trackingFragment;
            if (fragment.getContext() != null) {
                fragment.panel.setBackground(fragment.getContext().getDrawable(R.drawable.tracking_start_enabled));
                TextView startText = fragment.panel.findViewById(R.id.text);
                Context context = fragment.getContext();
                startText.setTextColor(context.getColor(R.color.color_FFFFFF));
                fragment.messageView.setVisibility(View.VISIBLE);
                fragment.messageView.setText(R.string.msg_tracking_ready);
                // The panel becomes tappable only here, once an overlay update has come in.
                fragment.panel.setOnClickListener(new ToggleClickListener(fragment));
            }

            isTargetSelecting = true;
            isIdle = false;
        }
    }

    @Override
    public final void onMovieSelected(int index) {
        // Leaving a clip in the middle of target selection stops playback, re-enables the range
        // controls and removes the range view before the base class switches clips.
        if (isTargetSelecting) {
            playerFragment.pausePlayer();
            controlsFragment.setControlsEnabled(true);

            isTargetSelecting = false;
            controlsFragment.removeTrackingRangeView();
            playerFragment.finishTracking();
        }

        super.onMovieSelected(index);
    }

    @Override
    public final void onMovieIndexChanged(int index) {
        super.onMovieIndexChanged(index);
        // Read after super has switched clips, and captured as a final local for the posted
        // runnable.
        final EditData.EditRange editRange = playerFragment.movieConfig;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (editRange.hasTrackingRange()) {
                    trackingFragment.panel.setVisibility(View.INVISIBLE);
                    trackingFragment.replayPanel.setVisibility(View.INVISIBLE);
                    trackingFragment.actionButtons.setVisibility(View.VISIBLE);
                    trackingFragment.helpView.setVisibility(View.VISIBLE);
                } else {
                    // callOnClick runs the reset listener only if one is set; ShowTrackingFragment
                    // sets it and resetTrackingState clears it.
                    if (trackingFragment.isCompleted) {
                        resetButton.callOnClick();
                    } else {
                        trackingFragment.showErrorPanel();
                    }
                }
            }
        });
    }

    @Override
    public final void onTimeRangeChanged(long duration, long position) {
        super.onTimeRangeChanged(duration, position);
        if (isTargetSelecting) {
            // The cast makes this a float division, e.g. position 2500 and duration 10000 give
            // 0.25; a zero duration gives NaN or Infinity rather than an exception.
            float progress = (float) position / duration;
            TrackingRangeView rangeView = controlsFragment.trackingRangeView;
            if (rangeView != null) {
                rangeView.setRightProgress(progress);
            }
        }
    }

    @Override
    public final void onPlaybackEnded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (controlsFragment != null) {
                    controlsFragment.resetToggle();
                }
                // A visible cancel button is treated as a pass in progress and cancelled;
                // onReplay also calls this method.
                if (trackingFragment.replayPanel != null
                        && trackingFragment.replayPanel.getVisibility() == View.VISIBLE) {
                    trackingFragment.replayPanel.callOnClick();
                }

                playerFragment.resetPreviewIndex(false);
            }
        });
    }

    @Override
    public final void onTrackingRangeChanged(float start, float end) {
        EditData.EditRange editRange = playerFragment.movieConfig;

        TreeMap<Integer, EditData.ClipFile> clipFiles = EditData.getInstance(getApplicationContext()).getClipFiles();
        // start and end are milliseconds turned into frames, e.g. 1500 ms at 29.97 fps gives
        // round(44.955) = 45. currentIndex must be a key of the clip map, or get returns null and
        // reading frameRate throws.
        int rangeStart = Math.round(start / 1000.0F
                * clipFiles.get(Integer.valueOf(currentIndex)).frameRate);
        int rangeEnd = Math.round(end / 1000.0F
                * clipFiles.get(Integer.valueOf(currentIndex)).frameRate);

        EditData.TimeSpan timeSpan = new EditData.TimeSpan(rangeStart, rangeEnd);
        String filePath = FilePaths.getTrackingPath(this, currentIndex);

        editRange.trackingRange = timeSpan;
        editRange.trackingFilePath = filePath;
        // Only the in-memory config is changed here; EditData is written in saveTrackingData.
        playerFragment.setMovieConfig(editRange);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Going to the background cancels a pass the same way onPlaybackEnded does, by clicking
        // the visible replay panel.
        if (trackingFragment != null
                && trackingFragment.replayPanel != null
                && trackingFragment.replayPanel.getVisibility() == View.VISIBLE) {
            trackingFragment.replayPanel.callOnClick();
        }
    }

    @Override
    public final void onUserLeaveHint() {
        if (trackingFragment != null) {
            trackingFragment.messageView.setText("");
        }
    }

    /**
     * Sets hasUnsavedChanges, restyles the panel's stop button only while the fragment is attached
     * (non-null context), then makes the done button save.
     */
    public final void setupFinishButton() {
        hasUnsavedChanges = true;
        ErrorPanelFragment fragment = trackingFragment;
        if (fragment.getContext() != null) {
            fragment.actionButtons.setBackground(fragment.getContext().getDrawable(R.drawable.round_button));
            TextView stopText = fragment.actionButtons.findViewById(R.id.text);
            Context context = fragment.getContext();
            stopText.setTextColor(context.getColor(R.color.color_FFFFFF));
            fragment.actionButtons.setOnClickListener(new ControlStopClickListener(fragment));
        }

        doneButton.setBackground(getDrawable(R.drawable.round_button));
        TextView finishText = doneButton.findViewById(R.id.text);
        finishText.setTextColor(getColor(R.color.color_FFFFFF));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTrackingData();
            }
        });
    }

    public final void saveTrackingData() {
        // A running pass is stopped first so onReplay stores its range before anything is
        // recorded.
        if (isTrackingActive) {
            onReplay();
        }

        playerFragment.saveTrackingInfo();
        TrackingRangeView rangeView = controlsFragment.trackingRangeView;
        if (rangeView != null) {
            // Reports the range view's current ends, progress times timeMax, to whatever listener
            // the view holds; play passes this activity to setEventListener.
            TrackingRangeView.TrackingRangeListener listener = rangeView.listener;
            if (listener != null) {
                float max = rangeView.timeMax;
                listener.onTrackingRangeChanged(rangeView.leftProgress * max, rangeView.rightProgress * max);
            }
        }

        // Editing DB
        EditData editData = EditData.getInstance(this);
        EditData.EditRange previousEdit = editData.getEditRange(currentIndex);
        EditData.EditRange newEdit = playerFragment.movieConfig;
        // The stored range from EditData is recorded with true and the edited range with false, in
        // that order; either call is skipped when that side has no range.
        if (previousEdit.hasTrackingRange()) {
            editData.addTrackingAction(currentIndex,
                    previousEdit.trackingRange.start,
                    previousEdit.trackingRange.end,
                    true);
        }
        if (newEdit.hasTrackingRange()) {
            editData.addTrackingAction(currentIndex,
                    newEdit.trackingRange.start,
                    newEdit.trackingRange.end,
                    false);
        }

        // Delete backup tracking file
        File[] trackingBackupFiles = new File(FilePaths.getFilesDirPath(this)).listFiles(new EditData.BackupFileFilter());
        // Backups are deleted only after the actions are recorded; failures are logged and the
        // loop goes on.
        if (trackingBackupFiles != null) {
            for (File file : trackingBackupFiles) {
                if (file.exists() && file.isFile() && (!file.delete())) {
                    Logger.error("backupTrackingFile delete failed. backupFileName:" + file.getName());
                }
            }
        }

        confirmExit(true);
    }

    /**
     * Stops the running tracking and stores the current tracking range.
     */
    @Override
    public final void onReplay() {
        // Both flags are cleared first, so play won't start again until a new overlay update arms
        // selection.
        isTargetSelecting = false;
        isTrackingActive = false;
        playerFragment.finishTracking();
        playerFragment.pausePlayer();
        controlsFragment.setControlsEnabled(true);

        if (playerFragment.previewView != null) {
            playerFragment.secondaryImage.setVisibility(View.GONE);
        }
        playerFragment.saveTrackingInfo();
        TrackingRangeView rangeView = controlsFragment.trackingRangeView;
        if (rangeView != null) {
            TrackingRangeView.TrackingRangeListener listener = rangeView.listener;
            if (listener != null) {
                float max = rangeView.timeMax;
                listener.onTrackingRangeChanged(rangeView.leftProgress * max, rangeView.rightProgress * max);
            }
        }

        // Convert the range view position into frames
        EditData.EditRange editRange = playerFragment.movieConfig;
        EditRangeFragment rangeFragment = controlsFragment;
        // Frames are progress times max in ms times fps over 1000, e.g. left 0.25, max 8000 and 30
        // fps give 60. This overwrites the range that the listener call above may have just set.
        float frameRate = EditData.getInstance(this).getClipFiles().get(currentIndex).frameRate;
        TrackingRangeView trackingRangeView = rangeFragment.trackingRangeView;
        EditData.TimeSpan timeSpan;
        if (trackingRangeView != null) {
            long rangeStart = Math.round(trackingRangeView.getLeftProgress()
                    * rangeFragment.trackingRangeView.getMax() * frameRate / 1000.0F);
            long rangeEnd = Math.round(rangeFragment.trackingRangeView.getRightProgress()
                    * rangeFragment.trackingRangeView.getMax() * frameRate / 1000.0F);
            timeSpan = new EditData.TimeSpan(rangeStart, rangeEnd);
        } else {
            // With no range view the config gets a TimeSpan built with no arguments.
            timeSpan = new EditData.TimeSpan();
        }
        String filePath = FilePaths.getTrackingPath(this, currentIndex);
        editRange.trackingRange = timeSpan;
        editRange.trackingFilePath = filePath;
        playerFragment.setMovieConfig(editRange);

        TrackingPreviewFragment preview = playerFragment;
        // The preview's view point is reset and redrawn so the next frame no longer shows the
        // tracked view.
        float[] viewPoint = FragmentTransactions.resetViewPoint();
        preview.previewView.setResetTrackingViewPoint(viewPoint);
        preview.previewView.requestRender();
        // Runs the same cleanup as the end of playback, which includes clicking a visible replay
        // panel.
        onPlaybackEnded();
    }

    public final void resetTrackingState() {
        // Setting isIdle lets the next onOverlayUpdated arm the start panel again.
        isIdle = true;
        setupFinishButton();
        TrackingPreviewFragment preview = playerFragment;
        FrameSource tracker = preview.trackingResult;
        if (tracker != null) {
            tracker.stop();
        }
        // Cleared even when no tracker was running, and the preview view is detached from it too.
        preview.trackingResult = null;
        preview.previewView.setTracker(null);
        controlsFragment.removeTrackingRangeView();

        // Reset is hidden and loses its listener, so onMovieIndexChanged's callOnClick does
        // nothing until ShowTrackingFragment sets it again.
        resetButton.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        resetButton.setOnClickListener(null);

        playerFragment.targetSelectable = true;
        playerFragment.previewView.setIsTargetMode(true);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The panel's start state is restored before the fragment is shown again, since
        // ShowTrackingFragment may have hidden it.
        trackingFragment.showErrorPanel();
        ft.show(trackingFragment);
        ft.commit();

        TrackingPreviewFragment resetPreview = playerFragment;
        float[] viewPoint = FragmentTransactions.resetViewPoint();
        resetPreview.previewView.setResetTrackingViewPoint(viewPoint);
        resetPreview.previewView.requestRender();

        playerFragment.applyViewSettings();
    }
}
