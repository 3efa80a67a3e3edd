/*
 * Runs the shared playback screen of a movie editing session: a player fragment, an edit-range
 * controls fragment and, on the preview screen, a thumbnail list, all working from the EditData
 * play order and index map. onCreate sets the layout and posts setup to a worker HandlerThread.
 * That setup registers the media and headset receiver, builds the controls and thumbnail
 * fragments, puts a backed-up tracking file back, checks the current file and calls
 * startInitialization, which attaches the fragments on the UI thread. After that, player,
 * controls, thumbnail and receiver callbacks come through this class, which keeps currentIndex and
 * the track-switch and restore flags and passes seeks, pauses and restarts to the player fragment.
 * Missing or unmounted files remove entries from the play order and either restart playback or end
 * the screen. Exits go through confirmExit and returnResult, which hand back current_index and
 * current_time.
 */
package app.movie.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;

import util.FragmentTransactions;
import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;
import logging.Logger;
import app.movie.core.EditorConfig.EditTool;
import app.movie.core.FilePaths;
import app.movie.core.MediaEventReceiver;
import app.movie.core.MediaUtils;
import app.movie.core.PlaybackSpeed;
import edit.data.EditData;
import edit.data.EditData.EditRange;
import edit.data.EditData.ClipFile;
import edit.data.EditData.TimeSpan;
import app.gyro.GyroLoadTask;
import playback.PlaybackController;
import app.album.EditRangeFragment;
import app.album.ScrollWhenReadyTask;
import app.album.ThumbnailAdapter;
import app.album.ThumbnailAdapter.ThumbnailItem;
import app.album.ThumbnailFragment;
import app.album.TrackingPreviewFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Subclasses supply getPlayMode, onInitialized and onPlayerReady, and may override getPlayerType,
 * isFileCheckRequired and the empty hooks. Handlers that touch views post to runOnUiThread, so
 * they work whichever thread calls them.
 */
public abstract class BasePlaybackActivity extends BasePermissionActivity
        implements EditRangeFragment.PlaybackListener,
                   TrackingPreviewFragment.PreviewHost,
                   ThumbnailFragment.ThumbnailListener,
                   MediaEventReceiver.MediaEventListener {

    // Drops every entry that refers to the same file as the given index; returns true when no movie is left.
    public static boolean removeMovieIndex(BasePlaybackActivity activity, int movieIndex) {
        // Throws NullPointerException here when activity is null, before any edit data is touched.
        activity.getClass();
        EditData editData = EditData.getInstance(activity);
        // Both lookups use the entry being removed: its position in the play order and its file
        // path, so every index that shares that file is removed, not only movieIndex.
        int indexOf = editData.getPlayOrder().indexOf(movieIndex);
        String removedPath = editData.indexMap.get(movieIndex);
        // This list is edited below and saved back with setPlayOrder, so the removals are kept
        // whether or not getPlayOrder hands out the stored list itself.
        ArrayList playOrder = editData.getPlayOrder();
        while (true) {
            // Restarts iteration after every removal, because removing from indexMap while its
            // iterator is live would throw ConcurrentModificationException. Each pass removes the
            // first entry whose path equals removedPath, until a full pass finds none.
            Iterator it = editData.indexMap.entrySet().iterator();
            int key;
            while (true) {
                if (!it.hasNext()) {
                    key = -1;
                    break;
                }
                Map.Entry next = (Map.Entry) it.next();
                if (((String) next.getValue()).equals(removedPath)) {
                    key = ((Integer) next.getKey()).intValue();
                    break;
                }
            }
            // A pass with no match ends the outer loop, so it ends only once every entry for
            // removedPath is gone.
            if (key == -1) {
                break;
            }
            // The index is dropped from both the play order and the index map, so the two stay in
            // step.
            playOrder.remove(Integer.valueOf(key));
            editData.indexMap.remove(Integer.valueOf(key));
        }
        editData.setPlayOrder(playOrder);
        // Keeps the same play-order position after the removals, or moves to the last entry if the
        // list shrank past it. Example: indexMap {0:a, 1:b, 2:a}, playOrder [2, 0, 1], movieIndex = 0 gives
        // indexOf 1. Keys 0 and 2 go, leaving playOrder [1], so indexOf becomes 0 and currentIndex
        // 1.
        if (playOrder.size() <= indexOf) {
            indexOf = playOrder.size() - 1;
        }
        // An empty list means no playable movie remains, so the missing-file dialog is shown and
        // true tells the caller not to go on with this list.
        if (playOrder.isEmpty()) {
            activity.showMissingFileAndFinish();
            return true;
        } else {
            activity.currentIndex = ((Integer) playOrder.get(indexOf)).intValue();
            // The thumbnail list is reloaded and playback restarted only when both fragments
            // exist; otherwise only currentIndex changes.
            ThumbnailFragment thumbnailFragment = activity.trackListFragment;
            if (thumbnailFragment != null && activity.playerFragment != null) {
                thumbnailFragment.reload();
                TrackingPreviewFragment trackingPreviewFragment = activity.playerFragment;
                int index = activity.currentIndex;
                PlaybackController playbackController = trackingPreviewFragment.player;
                // The restart keeps playing only when the controller's state, read under its lock,
                // is 17. With no controller the state counts as 16, so wasPlaying stays false.
                int state;
                if (playbackController != null) {
                    synchronized (playbackController) {
                        state = playbackController.state;
                    }
                } else {
                    state = 16;
                }
                boolean wasPlaying = false;
                if (state == 17) {
                    wasPlaying = true;
                }
                trackingPreviewFragment.restartPlayback(index, wasPlaying);
            }
        }
        return false;
    }

    /**
     * With no unsaved changes, or with force set, the result is returned at once and onBeforeExit
     * is skipped. Otherwise a dialog asks first: its positive button runs onBeforeExit and then
     * returnResult, and its negative button only closes the dialog.
     */
    public final void confirmExit(boolean force) {
        if (!this.hasUnsavedChanges || force) {
            returnResult();
        } else {
            new AlertDialog.Builder(this).setMessage(2131820615).setPositiveButton(2131820592, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    BasePlaybackActivity.this.onBeforeExit();
                    BasePlaybackActivity.this.returnResult();
                }
            }).setNegativeButton(2131820583, null).show();
        }
    }

    @Override
    public void deleteSelectedMovies(ArrayList<ThumbnailItem> items) {
        // The given items, in list order, become the whole new play order, so any index not among
        // them leaves playback; each item's id is stored as a play-order key.
        ArrayList playOrder = new ArrayList();
        Iterator<ThumbnailItem> it = items.iterator();
        while (it.hasNext()) {
            playOrder.add(Integer.valueOf(it.next().id));
        }
        EditData.getInstance(getApplicationContext()).setPlayOrder(playOrder);
        TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
        if (trackingPreviewFragment != null) {
            // The player reloads its movie indexes from the saved order; with no player fragment
            // only EditData changes.
            trackingPreviewFragment.loadMovieIndexes();
        }
    }

    @Override
    public final void onMovieDeleted(String unmountedPath) {
        // Unmount handling for the selected clip: the index to show next is chosen before that
        // clip is taken out of the play order.
        EditData editData = EditData.getInstance(getApplicationContext());
        ArrayList playOrder = editData.getPlayOrder();
        ArrayList newPlayOrder = editData.getPlayOrder();
        Integer selectedIndex = this.currentIndex;
        for (int i = 0; i < playOrder.size(); i++) {
            int clipIndex = ((Integer) playOrder.get(i)).intValue();
            // Only the currently selected entry is removed, and only when its path contains unmountedPath as
            // a substring. The entry after it becomes current, or an earlier one when it was last.
            if (editData.indexMap.get(clipIndex).contains(unmountedPath) && selectedIndex.intValue() == clipIndex) {
                // Example: with play order [3, 5, 7] and 5 selected, 7 becomes current. With 7
                // selected and last, its position 2 in newPlayOrder gives the earlier entry 5. A
                // lone entry at position 0 falls back to index 0.
                if (i < playOrder.size() - 1) {
                    selectedIndex = (Integer) playOrder.get(i + 1);
                } else {
                    Integer indexOf = newPlayOrder.indexOf(selectedIndex);
                    selectedIndex = indexOf.intValue() > 0 ? (Integer) newPlayOrder.get(indexOf.intValue() - 1) : 0;
                }
                newPlayOrder.remove(Integer.valueOf(clipIndex));
            }
        }
        // The save and the dialog happen only when the list sizes differ, so an unmount that
        // matched no selected entry changes nothing.
        if (newPlayOrder.size() != editData.getPlayOrder().size()) {
            editData.setPlayOrder(newPlayOrder);
            final int newIndex = selectedIndex.intValue();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog can't be cancelled, so the reload and restart happen only through its
            // button. Playback restarts at newIndex and keeps playing only if the state is 17 at
            // that moment.
            builder.setMessage(2131820616).setCancelable(false).setPositiveButton(2131820592, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    BasePlaybackActivity.this.trackListFragment.reload();
                    TrackingPreviewFragment trackingPreviewFragment = BasePlaybackActivity.this.playerFragment;
                    if (trackingPreviewFragment != null) {
                        PlaybackController playbackController = trackingPreviewFragment.player;
                        int state;
                        if (playbackController != null) {
                            synchronized (playbackController) {
                                state = playbackController.state;
                            }
                        } else {
                            state = 16;
                        }
                        boolean wasPlaying = false;
                        if (state == 17) {
                            wasPlaying = true;
                        }
                        trackingPreviewFragment.restartPlayback(newIndex, wasPlaying);
                    }
                }
            });
            // Stored in currentDialog so that onResume dismisses it. If that happens, its button
            // never runs and no restart follows.
            this.currentDialog = builder.show();
        }
    }

    @Override
    public long getCurrentFrame() {
        // Returns the seek bar's progress, which onTimeRangeChanged sets to the playback position;
        // getPlaybackDuration returns the same value.
        return this.controlsFragment.seekBar.getProgress();
    }

    public abstract EditTool getPlayMode();

    /**
     * Stored as the player fragment's previewState each time this class creates one; subclasses
     * can override the value.
     */
    public int getPlayerType() {
        return 2;
    }

    /**
     * Sums the play durations of every play-order entry and returns a result only while the total
     * stays below 3600000. At or above that, an information dialog is shown and the screen stays
     * open. Example: entries of 1500000, 1500000 and 700000 sum to 3700000, so nothing is
     * returned.
     */
    public final void returnResult() {
        EditData editData = EditData.getInstance(getApplicationContext());
        long currentTime = 0;
        long totalDuration = 0;
        for (Integer num : editData.getPlayOrder()) {
            totalDuration += editData.getEditRange(num.intValue()).getPlayDuration();
        }
        if (totalDuration < 3600000) {
            Intent intent = new Intent();
            TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
            if (trackingPreviewFragment != null) {
                currentTime = trackingPreviewFragment.currentPlaybackTime();
            }
            // current_index is the index-map key of the selected clip, not its position in the
            // play order; current_time comes from the player's currentPlaybackTime.
            intent.putExtra("current_index", this.currentIndex);
            if (this.playerFragment != null) {
                intent.putExtra("current_time", currentTime);
            }
            // current_time is only added when a player fragment exists,
            // so readers must supply a default.
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(2131820610).setPositiveButton(2131820592, null);
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as an unforced exit, so unsaved changes still bring up the
        // prompt.
        confirmExit(false);
    }

    public final void onBackupError() {
    }

    /**
     * Hook run only from confirmExit's dialog, just before returnResult.
     */
    public void onBeforeExit() {
    }

    /**
     * Hook run after onMovieError has removed a failed movie and some movies remain.
     */
    public void onDeleteFailed() {
    }

    public abstract void onInitialized();

    /**
     * Posted to the UI thread and skipped once the screen is finishing. The dialog's button
     * removes every entry for the failed movie's file.
     */
    @Override
    public final void onMovieError(final int movieIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                BasePlaybackActivity basePlaybackActivity = BasePlaybackActivity.this;
                if (!basePlaybackActivity.isFinishing()) {
                    new AlertDialog.Builder(basePlaybackActivity).setMessage(2131820612).setPositiveButton(2131820592, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            if (removeMovieIndex(BasePlaybackActivity.this, movieIndex)) {
                                BasePlaybackActivity.this.showMissingFileAndFinish();
                                return;
                            }
                            // removeMovieIndex returned false, so movies remain: the thumbnail
                            // list is reloaded and its adapter refreshed before the onDeleteFailed
                            // hook runs.
                            BasePlaybackActivity.this.trackListFragment.reload();
                            BasePlaybackActivity.this.trackListFragment.refreshAdapter();
                            BasePlaybackActivity.this.onDeleteFailed();
                        }
                    }).show();
                }
            }
        });
    }

    @Override
    public void onMovieIndexChanged(final int movieIndex) {
        // Indexes with no clip file are ignored. A known index becomes currentIndex at once, on
        // the calling thread, before the UI work below is posted.
        final TreeMap<Integer, ClipFile> clipFiles = EditData.getInstance(getApplicationContext()).getClipFiles();
        if (clipFiles.containsKey(Integer.valueOf(movieIndex))) {
            this.currentIndex = movieIndex;
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    BasePlaybackActivity basePlaybackActivity = BasePlaybackActivity.this;
                    basePlaybackActivity.trackListFragment.selectItem(movieIndex);
                    EditRangeFragment editRangeFragment = basePlaybackActivity.controlsFragment;
                    // Emptying the container and clearing both range-view references makes
                    // rebuildRangeViews build fresh views for the new clip at that clip's frame
                    // rate.
                    ViewGroup viewGroup = editRangeFragment.container;
                    if (viewGroup != null) {
                        viewGroup.removeAllViews();
                        editRangeFragment.speedRangeView = null;
                        editRangeFragment.trackingRangeView = null;
                    }
                    basePlaybackActivity.controlsFragment.rebuildRangeViews(basePlaybackActivity.getApplicationContext(), basePlaybackActivity.currentIndex, clipFiles.get(Integer.valueOf(basePlaybackActivity.currentIndex)).frameRate);
                    // The hook runs after the rebuild, so the new clip's range views are already
                    // in place.
                    basePlaybackActivity.onPlayerReady();
                    EditRangeFragment controls = basePlaybackActivity.controlsFragment;
                    controls.currentIndex = movieIndex;
                    // Labels are updated only while the controls are attached to a context.
                    // Example: a trim of 2000 to 8000 on a 10000 clip gives TRIM labels 6000 and
                    // 10000. In CHANGE_SPEED the play duration is shown against the trimmed 6000.
                    if (controls.getContext() != null) {
                        EditTool editTool = controls.editMode;
                        if (editTool == EditTool.TRIM) {
                            TimeSpan timeSpan = controls.playbackListener.getTrimData().trimRange;
                            controls.updateTimeLabels(timeSpan.end - timeSpan.start, controls.rangeData.getClipFiles().get(controls.currentIndex).durationMs);
                        } else if (editTool == EditTool.CHANGE_SPEED) {
                            EditRange trimData = controls.playbackListener.getTrimData();
                            long playDuration = trimData.getPlayDuration();
                            TimeSpan trimRange = trimData.trimRange;
                            controls.updateTimeLabels(playDuration, trimRange.end - trimRange.start);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onSupportedSpeedsUpdated(ArrayList<PlaybackSpeed> speeds) {
    }

    @Override
    public void onMovieSelected(int index) {
        TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
        if (trackingPreviewFragment != null) {
            PlaybackController playbackController = trackingPreviewFragment.player;
            // The state is read before pausePlayer, so wasPlaying reflects playback from before
            // the pause.
            int state;
            if (playbackController != null) {
                synchronized (playbackController) {
                    state = playbackController.state;
                }
            } else {
                state = 16;
            }
            boolean wasPlaying = false;
            if (state == 17) {
                wasPlaying = true;
            }
            this.playerFragment.pausePlayer();
            this.playerFragment.restartPlayback(index, wasPlaying);
        }
        // currentIndex is updated even when there is no player fragment.
        this.currentIndex = index;
    }

    @Override
    public void onOverlayUpdated() {
    }

    /**
     * Only the preview screen redraws its timeline here; the tool screens have none.
     */
    @Override
    public void onViewReady() {
    }

    @Override
    public void onLoopModeReset() {
    }

    @Override
    public void onPermissionsGranted() {
    }

    @Override
    public void onPlaybackEnded() {
        // Calls resetPreviewIndex(true) on the player; nothing happens without a player fragment.
        TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
        if (trackingPreviewFragment != null) {
            trackingPreviewFragment.resetPreviewIndex(true);
        }
    }

    @Override
    public void onPlaybackPaused() {
        // userSeeking is cleared at once on the calling thread; the view changes are posted to the
        // UI thread.
        EditRangeFragment editRangeFragment = this.controlsFragment;
        if (editRangeFragment != null) {
            editRangeFragment.userSeeking = false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                BasePlaybackActivity basePlaybackActivity = BasePlaybackActivity.this;
                // Undoes onSyncStart: the overlay is hidden and the toggle is enabled at full
                // alpha. isTrackSwitching is cleared so onTimeRangeChanged takes updates again.
                basePlaybackActivity.progressOverlay.setVisibility(View.GONE);
                EditRangeFragment editRangeFragment = basePlaybackActivity.controlsFragment;
                View view = editRangeFragment.toggleButton;
                if (view != null) {
                    view.setEnabled(true);
                    editRangeFragment.toggleButton.setAlpha(1.0f);
                }
                basePlaybackActivity.isTrackSwitching = false;
            }
        });
    }

    @Override
    public void onPlaybackReset() {
        // Posts only when controls exist; the posted work re-enables them and clears userSeeking.
        if (this.controlsFragment != null) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    BasePlaybackActivity basePlaybackActivity = BasePlaybackActivity.this;
                    basePlaybackActivity.controlsFragment.setControlsEnabled(true);
                    basePlaybackActivity.controlsFragment.userSeeking = false;
                }
            });
        }
    }

    public abstract void onPlayerReady();

    @Override
    public final void onPreviewError() {
        // The button sets result 3 and finishes, the same code that onResume and
        // showMissingFileAndFinish set for a missing file.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(2131820753).setPositiveButton(2131820592, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                BasePlaybackActivity.this.setResult(3);
                BasePlaybackActivity.this.finish();
            }
        });
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any dialog kept in currentDialog is dismissed on each resume, without its button
        // running.
        AlertDialog dialog = this.currentDialog;
        if (dialog != null && dialog.isShowing()) {
            this.currentDialog.dismiss();
            this.currentDialog = null;
        }
        this.isActive = true;
        TreeMap<Integer, String> indexMap = EditData.getInstance(this).indexMap;
        // Outside PREVIEW mode, the current clip's file is checked on every resume; if it is gone,
        // the dialog ends the screen with result 3.
        if (!getPlayMode().equals(EditTool.PREVIEW) && !new File(indexMap.get(Integer.valueOf(this.currentIndex))).exists()) {
            new AlertDialog.Builder(this).setMessage(2131820754).setPositiveButton(2131820592, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    BasePlaybackActivity.this.setResult(3);
                    BasePlaybackActivity.this.finish();
                }
            }).show();
        }
    }

    @Override
    public void onSeekRequested() {
    }

    public void onStopRequested() {
    }

    @Override
    public void onSwitchFinished() {
        // Clearing restoreDone lets onTimeRangeChanged rebuild the range views once more while
        // needsRestore is set.
        this.restoreDone = false;
    }

    @Override
    public final void onTrackingCleared() {
        // Shows the same message as onPreviewError, but posts to the UI thread and ends with
        // result 2 instead of 3.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(BasePlaybackActivity.this);
                builder.setMessage(2131820753);
                builder.setPositiveButton(2131820592, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        BasePlaybackActivity.this.setResult(2);
                        BasePlaybackActivity.this.finish();
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onTimeRangeChanged(long duration, long position) {
        // All updates are ignored while a track switch is under way.
        if (!this.isTrackSwitching) {
            EditRangeFragment editRangeFragment = this.controlsFragment;
            // While the user drags the seek bar, the time text and bar are left alone. The
            // duration argument is not used: the length comes from the clip data for the controls'
            // current index. Example: position 4500 on a 12000 clip shows both as formatted times
            // and sets the bar's max to 12000 and its progress to 4500.
            if (!editRangeFragment.userSeeking) {
                long durationMs = editRangeFragment.rangeData.getClipFiles().get(editRangeFragment.currentIndex).durationMs;
                editRangeFragment.timeText.setText(MediaUtils.formatDurationLong(position) + " / " + MediaUtils.formatDurationLong(durationMs));
                ProgressBar progressBar = editRangeFragment.seekBar;
                if (progressBar != null) {
                    int max = (int) durationMs;
                    progressBar.setMax(max);
                    editRangeFragment.seekBar.setProgress((int) position);
                    editRangeFragment.duration = max;
                }
            }
            // With a restore pending, the range views are rebuilt from the current clip's frame
            // rate, and restoreDone then holds off further rebuilds until onSwitchFinished clears
            // it.
            if (this.needsRestore && !this.restoreDone) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        BasePlaybackActivity basePlaybackActivity = BasePlaybackActivity.this;
                        EditRangeFragment editRangeFragment = basePlaybackActivity.controlsFragment;
                        ViewGroup viewGroup = editRangeFragment.container;
                        if (viewGroup != null) {
                            viewGroup.removeAllViews();
                            editRangeFragment.speedRangeView = null;
                            editRangeFragment.trackingRangeView = null;
                        }
                        basePlaybackActivity.controlsFragment.rebuildRangeViews(basePlaybackActivity.getApplicationContext(), basePlaybackActivity.currentIndex, EditData.getInstance(basePlaybackActivity.getApplicationContext()).getClipFiles().get(basePlaybackActivity.currentIndex).frameRate);
                        basePlaybackActivity.restoreDone = true;
                    }
                });
            }
            // Called directly, not posted, on every update that isn't skipped.
            onPlayerReady();
        }
    }

    @Override
    public long getPlaybackDuration() {
        // Returns the seek bar's progress, the same value as getCurrentFrame.
        return this.controlsFragment.seekBar.getProgress();
    }

    @Override
    public final EditRange getTrimData() {
        // The player's movieConfig serves as the trim data. It is null when no player fragment is
        // attached, for example between startActivityForResult with request 1 and the reattach.
        TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
        if (trackingPreviewFragment != null) {
            return trackingPreviewFragment.movieConfig;
        }
        return null;
    }

    @Override
    public boolean isTrackingEnabled() {
        // Reports the controls' userSeeking flag, or false when there are no controls.
        EditRangeFragment editRangeFragment = this.controlsFragment;
        if (editRangeFragment != null) {
            return editRangeFragment.userSeeking;
        }
        return false;
    }

    @Override
    public void onSyncStart() {
        // The toggle is disabled; an unchecked toggle is also dimmed to 0.4, while a checked one
        // keeps its alpha. onPlaybackPaused and onTrackingPrepared undo both.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                EditRangeFragment editRangeFragment = BasePlaybackActivity.this.controlsFragment;
                if (editRangeFragment != null) {
                    CompoundButton compoundButton = editRangeFragment.toggleButton;
                    if (compoundButton != null) {
                        if (!compoundButton.isChecked()) {
                            editRangeFragment.toggleButton.setAlpha(0.4f);
                        }
                        editRangeFragment.toggleButton.setEnabled(false);
                    }
                }
            }
        });
    }

    @Override
    public void resumePlayback() {
        // The flags are cleared only when a player fragment exists, even if its controller is null
        // and play is skipped.
        TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
        if (trackingPreviewFragment != null) {
            PlaybackController playbackController = trackingPreviewFragment.player;
            if (playbackController != null) {
                playbackController.play();
            }
            this.controlsFragment.userSeeking = false;
            this.isTrackSwitching = false;
        }
    }

    /**
     * Returning false skips both the file check and the startInitialization call in onCreate, so
     * nothing there starts it.
     */
    public boolean isFileCheckRequired() {
        return true;
    }

    @Override
    public void onTrackingPrepared() {
        // A new ItemTouchHelper with the fragment's SwipeCallback is stored in its itemTouchHelper
        // and the adapter starts accepting clicks. These run on the calling thread; the toggle
        // work runs on the UI thread.
        ThumbnailFragment thumbnailFragment = this.trackListFragment;
        if (thumbnailFragment != null) {
            thumbnailFragment.itemTouchHelper = new ItemTouchHelper(thumbnailFragment.new SwipeCallback());
            ThumbnailAdapter thumbnailAdapter = thumbnailFragment.adapter;
            if (thumbnailAdapter != null) {
                thumbnailAdapter.clickable = true;
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                BasePlaybackActivity basePlaybackActivity = BasePlaybackActivity.this;
                EditRangeFragment editRangeFragment = basePlaybackActivity.controlsFragment;
                if (editRangeFragment != null) {
                    View view = editRangeFragment.toggleButton;
                    if (view != null) {
                        view.setEnabled(true);
                        editRangeFragment.toggleButton.setAlpha(1.0f);
                    }
                    basePlaybackActivity.controlsFragment.userSeeking = false;
                }
            }
        });
    }

    @Override
    public void onTrackingStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                BasePlaybackActivity basePlaybackActivity = BasePlaybackActivity.this;
                // The overlay is hidden, the thumbnails refreshed and the range views rebuilt;
                // 29.97 is used as the frame rate when the current index has no clip entry.
                basePlaybackActivity.progressOverlay.setVisibility(View.GONE);
                basePlaybackActivity.trackListFragment.refreshAdapter();
                ClipFile mediaItem = EditData.getInstance(basePlaybackActivity).getClipFiles().get(basePlaybackActivity.currentIndex);
                basePlaybackActivity.controlsFragment.rebuildRangeViews(basePlaybackActivity, basePlaybackActivity.currentIndex, mediaItem != null ? mediaItem.frameRate : 29.97f);
            }
        });
    }

    @Override
    public void seekTo(int posMsec) {
        TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
        if (trackingPreviewFragment != null) {
            trackingPreviewFragment.seekTo(posMsec);
        }
    }

    @Override
    public void seekToTime(int posMsec) {
        // The argument goes to selectMovie, not to a seek. Any value other than -1 sets
        // isTrackSwitching, so onTimeRangeChanged skips updates until onPlaybackPaused or
        // resumePlayback clears it. The overlay is hidden even with no player.
        this.progressOverlay.setVisibility(View.GONE);
        TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
        if (trackingPreviewFragment != null) {
            trackingPreviewFragment.selectMovie(posMsec);
            this.playerFragment.getClass();
            if (posMsec != -1) {
                this.isTrackSwitching = true;
            }
        }
    }

    @Override
    public final void startActivityForResult(Intent intent, int requestCode) {
        // Request code 1 detaches and drops the player fragment before launching; onActivityResult
        // for that code builds a new one through attachPlayerFragment.
        if (requestCode == 1 && this.playerFragment != null) {
            androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = FragmentTransactions.begin(fragmentManager, fragmentManager);
            transaction.remove(this.playerFragment);
            transaction.commit();
            this.playerFragment = null;
        }
        super.startActivityForResult(intent, requestCode);
    }

    public void startInitialization() {
        // The task runs on the worker thread, while fragment transactions are posted to the UI
        // thread.
        this.workerHandler.post(new Runnable() {
            @Override
            public final void run() {
                final BasePlaybackActivity basePlaybackActivity = BasePlaybackActivity.this;
                basePlaybackActivity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        BasePlaybackActivity basePlaybackActivity = BasePlaybackActivity.this;
                        androidx.fragment.app.FragmentManager fragmentManager = basePlaybackActivity.getSupportFragmentManager();
                        androidx.fragment.app.FragmentTransaction transaction = FragmentTransactions.begin(fragmentManager, fragmentManager);
                        // PreviewActivity puts the thumbnail list into the same container that
                        // panelContainer was looked up from; other screens hide that panel and the
                        // secondary toolbar instead.
                        if (!(basePlaybackActivity instanceof PreviewActivity)) {
                            basePlaybackActivity.panelContainer.setVisibility(View.GONE);
                            basePlaybackActivity.secondaryToolbar.setVisibility(View.GONE);
                        } else {
                            transaction.replace(2131296512, basePlaybackActivity.trackListFragment);
                            transaction.show(basePlaybackActivity.trackListFragment);
                        }
                        transaction.replace(2131296608, basePlaybackActivity.controlsFragment);
                        transaction.show(basePlaybackActivity.controlsFragment);
                        transaction.commit();
                    }
                });
                // Only a launch that carries from_preview_flag builds the player here, starting at
                // current_time (default 0). For PreviewActivity, a ScrollWhenReadyTask thread is
                // also started with the thumbnail fragment and currentIndex.
                if (basePlaybackActivity.getIntent().hasExtra("from_preview_flag")) {
                    basePlaybackActivity.resumeTime = basePlaybackActivity.getIntent().getLongExtra("current_time", 0);
                    if (basePlaybackActivity instanceof PreviewActivity) {
                        ThumbnailFragment thumbnailFragment = basePlaybackActivity.trackListFragment;
                        int index = basePlaybackActivity.currentIndex;
                        thumbnailFragment.getClass();
                        new Thread(new ScrollWhenReadyTask(thumbnailFragment, index)).start();
                    }
                    basePlaybackActivity.playerFragment = TrackingPreviewFragment.newInstance(basePlaybackActivity.currentIndex, basePlaybackActivity.resumeTime, basePlaybackActivity.getPlayMode());
                    // previewState comes from getPlayerType, which defaults to 2.
                    basePlaybackActivity.playerFragment.previewState = basePlaybackActivity.getPlayerType();
                    basePlaybackActivity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            BasePlaybackActivity basePlaybackActivity = BasePlaybackActivity.this;
                            // Checked again on the UI thread, because startActivityForResult with
                            // request 1 can set playerFragment to null before this runs.
                            if (basePlaybackActivity.playerFragment != null) {
                                androidx.fragment.app.FragmentManager fragmentManager = basePlaybackActivity.getSupportFragmentManager();
                                androidx.fragment.app.FragmentTransaction transaction = FragmentTransactions.begin(fragmentManager, fragmentManager);
                                transaction.replace(2131296574, basePlaybackActivity.playerFragment);
                                transaction.show(basePlaybackActivity.playerFragment);
                                transaction.commit();
                            }
                        }
                    });
                }
                // initialized is set once the UI work has been queued, not once it has run. The
                // lock and notifyAll use the posted Runnable as the monitor.
                synchronized (this) {
                    BasePlaybackActivity.this.initialized = true;
                    notifyAll();
                }
            }
        });
    }

    @Override
    public void startSeek(int posMsec) {
        // Pauses the player if it is playing, then tells it a seek starts at posMsec.
        TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
        if (trackingPreviewFragment != null) {
            trackingPreviewFragment.pauseIfPlaying();
            trackingPreviewFragment.onSeekStarted(posMsec);
        }
    }

    @Override
    public final void stopPlayback() {
        TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
        if (trackingPreviewFragment != null) {
            trackingPreviewFragment.pausePlayer();
        }
    }

    @Override
    public void onMediaUnmounted() {
        // The player is paused only when both the player and controls fragments exist;
        // onHeadsetUnplugged below does the same.
        TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
        if (trackingPreviewFragment != null && this.controlsFragment != null) {
            trackingPreviewFragment.pausePlayer();
            this.controlsFragment.pauseControls();
        }
    }

    @Override
    public void onHeadsetUnplugged() {
        TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
        if (trackingPreviewFragment != null && this.controlsFragment != null) {
            trackingPreviewFragment.pausePlayer();
            this.controlsFragment.pauseControls();
        }
    }

    public final void showMissingFileAndFinish() {
        // The button resets EditData before setting result 3 and finishing, so the shared edit
        // data is cleared before the caller gets the result.
        new AlertDialog.Builder(this).setMessage(2131820754).setPositiveButton(2131820592, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                EditData.reset(BasePlaybackActivity.this);
                BasePlaybackActivity.this.setResult(3);
                BasePlaybackActivity.this.finish();
            }
        }).show();
    }

    public final void attachPlayerFragment() {
        // Builds a player at currentIndex and resumeTime and puts it into the player container.
        // onActivityResult posts this to the main looper, so it runs after the current callback
        // returns.
        this.playerFragment = TrackingPreviewFragment.newInstance(this.currentIndex, this.resumeTime, getPlayMode());
        this.playerFragment.previewState = getPlayerType();
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = FragmentTransactions.begin(fragmentManager, fragmentManager);
        transaction.replace(2131296574, this.playerFragment);
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        EditTool editTool = EditTool.PREVIEW;
        // Result 5 is passed on with finish, except in PREVIEW mode, where it is ignored.
        if (resultCode == 5) {
            if (!getPlayMode().equals(editTool)) {
                setResult(5);
                finish();
            }
        } else if (requestCode == 1 || requestCode == 3) {
            // In PREVIEW mode, the returned current_time is clamped to the current clip's trim
            // span; other modes use it as it is. Example: a span of 2000 to 8000 and current_time
            // 9500 gives 8000. With no intent, playback resumes at the span start.
            if (intent != null) {
                TimeSpan timeSpan = EditData.getInstance(this).getTrimRanges().get(this.currentIndex);
                this.resumeTime = intent.getLongExtra("current_time", 0);
                if (timeSpan != null && getPlayMode() == editTool) {
                    this.resumeTime = MediaUtils.clamp(this.resumeTime, timeSpan.start, timeSpan.end).longValue();
                }
            } else {
                this.resumeTime = EditData.getInstance(this).getTrimRanges().get(this.currentIndex).start;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    BasePlaybackActivity basePlaybackActivity = BasePlaybackActivity.this;
                    basePlaybackActivity.attachPlayerFragment();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start, or a restored state with in_add_movie set, runs the full setup. Any other
        // restored state resets EditData, drops the fragment references and finishes with result
        // 2.
        if (savedInstanceState == null || savedInstanceState.getBoolean("in_add_movie", false)) {
            setContentView(2131492893);
            // This worker thread runs the setup below and later startInitialization; onDestroy
            // stops it.
            HandlerThread handlerThread = new HandlerThread("Initialize_and_Release");
            this.workerThread = handlerThread;
            handlerThread.start();
            this.workerHandler = new Handler(this.workerThread.getLooper());
            this.currentIndex = getIntent().getIntExtra("current_play_movie_index", 0);
            this.workerHandler.post(new Runnable() {
                @Override
                public final void run() {
                    final BasePlaybackActivity basePlaybackActivity = BasePlaybackActivity.this;
                    // MEDIA_UNMOUNTED carries a file: data URI, and a filter matches intents that
                    // have data only when it names the scheme. HEADSET_PLUG has no data, so it
                    // needs its own filter without a scheme.
                    IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_UNMOUNTED");
                    intentFilter.addDataScheme("file");
                    basePlaybackActivity.registerReceiver(basePlaybackActivity.systemReceiver, intentFilter);
                    basePlaybackActivity.registerReceiver(basePlaybackActivity.systemReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
                    EditTool playMode = basePlaybackActivity.getPlayMode();
                    int index = basePlaybackActivity.currentIndex;
                    // The controls fragment gets the play mode and index as arguments; the
                    // thumbnail fragment learns only whether this is the preview screen.
                    EditRangeFragment editRangeFragment = new EditRangeFragment();
                    Bundle controlsArgs = new Bundle();
                    controlsArgs.putSerializable("activity_name", playMode);
                    controlsArgs.putInt("current_play_index", index);
                    editRangeFragment.setArguments(controlsArgs);
                    basePlaybackActivity.controlsFragment = editRangeFragment;
                    boolean isPreview = basePlaybackActivity.getPlayMode() == EditTool.PREVIEW;
                    ThumbnailFragment thumbnailFragment = new ThumbnailFragment();
                    Bundle thumbnailArgs = new Bundle();
                    thumbnailArgs.putBoolean("isPreview", isPreview);
                    thumbnailFragment.setArguments(thumbnailArgs);
                    basePlaybackActivity.trackListFragment = thumbnailFragment;
                    EditData editData = EditData.getInstance(basePlaybackActivity.getApplicationContext());
                    // A set created flag shows the missing-file dialog instead of the restore, the
                    // view setup, the file check and onInitialized: the screen only ends.
                    if (editData.created) {
                        basePlaybackActivity.showMissingFileAndFinish();
                        return;
                    } else {
                        // A non-empty history marks a restore for onTimeRangeChanged and puts a
                        // backed-up tracking file back in place.
                        if (editData.historyJson.length() > 0) {
                            basePlaybackActivity.needsRestore = true;
                            File[] backupFiles = new File(FilePaths.getFilesDirPath(basePlaybackActivity)).listFiles(new EditData.BackupFileFilter());
                            if (backupFiles != null && backupFiles.length > 0) {
                                // Only the first file that listFiles returns is used, and the part
                                // of its name after the last underscore must parse as the index.
                                // Example: a name ending in _4 restores index 4; a suffix that
                                // isn't a number makes parseInt throw.
                                String name = backupFiles[0].getName();
                                int restoreIndex = Integer.parseInt(name.substring(name.lastIndexOf("_") + 1, name.length()));
                                Logger.debug("backupTrackingFile:" + name + ", restoreIndex:" + restoreIndex);
                                // The backup replaces the tracking file only when that edit range
                                // has a tracking range and the file already exists; a failed
                                // delete or rename is only logged.
                                if (editData.getEditRange(restoreIndex).hasTrackingRange()) {
                                    File file = new File(editData.getEditRange(restoreIndex).trackingFilePath);
                                    if (file.exists()) {
                                        if (!file.delete()) {
                                            Logger.debug("restoreTargetFile delete failed.");
                                        }
                                        if (!backupFiles[0].renameTo(file)) {
                                            Logger.debug("backupFile rename failed.");
                                        }
                                    }
                                }
                            }
                        }
                        basePlaybackActivity.progressOverlay = (FrameLayout) basePlaybackActivity.findViewById(2131296355);
                        basePlaybackActivity.primaryToolbar = (Toolbar) basePlaybackActivity.findViewById(2131296510);
                        basePlaybackActivity.secondaryToolbar = (Toolbar) basePlaybackActivity.findViewById(2131296507);
                        basePlaybackActivity.panelContainer = (FrameLayout) basePlaybackActivity.findViewById(2131296512);
                        basePlaybackActivity.titleText = (TextView) basePlaybackActivity.findViewById(2131296581);
                        basePlaybackActivity.bottomBar = (LinearLayout) basePlaybackActivity.findViewById(2131296556);
                        // The tool screens' own controls: the content view they post to, and the
                        // reset, done and close buttons of the title bar.
                        basePlaybackActivity.rootView = basePlaybackActivity.findViewById(android.R.id.content);
                        basePlaybackActivity.resetButton = basePlaybackActivity.findViewById(R.id.edit_reset_button);
                        basePlaybackActivity.doneButton = (ViewGroup) basePlaybackActivity.findViewById(R.id.edit_done_button);
                        basePlaybackActivity.closeButton = basePlaybackActivity.findViewById(R.id.edit_close_button);
                        basePlaybackActivity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                BasePlaybackActivity.this.primaryToolbar.setVisibility(View.GONE);
                                BasePlaybackActivity.this.bottomBar.setVisibility(View.GONE);
                            }
                        });
                    }
                    // If the current file is missing, the dialog removes its entries and starts
                    // initialization only when movies remain. With none left, removeMovieIndex has
                    // already shown the missing-file dialog.
                    if (basePlaybackActivity.isFileCheckRequired()) {
                        if (new File(EditData.getInstance(basePlaybackActivity).indexMap.get(Integer.valueOf(basePlaybackActivity.currentIndex))).exists()) {
                            basePlaybackActivity.startInitialization();
                        } else {
                            new AlertDialog.Builder(basePlaybackActivity).setMessage(2131820612).setPositiveButton(2131820592, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    if (!BasePlaybackActivity.removeMovieIndex(BasePlaybackActivity.this, BasePlaybackActivity.this.currentIndex)) {
                                        BasePlaybackActivity.this.startInitialization();
                                    }
                                }
                            }).show();
                        }
                    }
                    // onInitialized is posted whether or not the file check passed, but not when
                    // created is set.
                    basePlaybackActivity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            BasePlaybackActivity.this.onInitialized();
                        }
                    });
                }
            });
            return;
        }
        // This path installs a new EditData instance directly rather than going through
        // getInstance.
        EditData.sInstance = new EditData();
        TrackingPreviewFragment trackingPreviewFragment = this.playerFragment;
        if (trackingPreviewFragment != null) {
            this.playerFragment = null;
        }
        ThumbnailFragment thumbnailFragment = this.trackListFragment;
        if (thumbnailFragment != null) {
            this.trackListFragment = null;
        }
        EditRangeFragment editRangeFragment = this.controlsFragment;
        if (editRangeFragment != null) {
            this.controlsFragment = null;
        }
        setResult(2);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, as when onCreate took the restored-state path; that case is only logged.
            unregisterReceiver(this.systemReceiver);
        } catch (IllegalArgumentException unused) {
            Logger.warn("SystemBroadcastReceiver is not registered.");
        }
        this.systemReceiver = null;
        // The worker thread started in onCreate ends with the screen; work already due still runs.
        if (this.workerThread != null) {
            this.workerThread.quitSafely();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The controls are paused whenever the screen leaves the foreground.
        EditRangeFragment editRangeFragment = this.controlsFragment;
        if (editRangeFragment != null) {
            editRangeFragment.pauseControls();
        }
    }

    /**
     * Set in onCreate when EditData holds history; together with restoreDone it drives the
     * range-view rebuild in onTimeRangeChanged.
     */
    public boolean needsRestore = false;
    public FrameLayout panelContainer;
    public FrameLayout progressOverlay;
    public Toolbar primaryToolbar;
    /**
     * True once that rebuild has run; onSwitchFinished clears it.
     */
    public boolean restoreDone = false;
    public TrackingPreviewFragment playerFragment;
    public LinearLayout bottomBar;
    /**
     * Set by seekToTime for any value other than -1 and cleared by onPlaybackPaused and
     * resumePlayback; while it is set, onTimeRangeChanged does nothing.
     */
    public boolean isTrackSwitching = false;
    /**
     * Holds the unmount dialog from onMovieDeleted, which onResume dismisses.
     */
    public AlertDialog currentDialog = null;
    public EditRangeFragment controlsFragment;
    /**
     * Start time for a new player fragment, taken from current_time in the launch intent or in an
     * activity result.
     */
    public long resumeTime;
    /**
     * When true, confirmExit(false) asks before leaving.
     */
    public boolean hasUnsavedChanges = false;
    public ThumbnailFragment trackListFragment;
    /**
     * A key into EditData's index map and clip files, not a position in the play order.
     */
    public int currentIndex;
    /**
     * Posts to workerThread; created in onCreate before any use.
     */
    public Handler workerHandler;
    public boolean isActive = true;
    public TextView titleText;
    public View rootView;
    public View resetButton;
    public ViewGroup doneButton;
    public View closeButton;
    /**
     * Built with this activity as its listener, registered on the worker thread in onCreate and
     * unregistered in onDestroy.
     */
    public MediaEventReceiver systemReceiver = new MediaEventReceiver(this);
    public HandlerThread workerThread;
    /**
     * Set at the end of startInitialization's worker task.
     */
    public boolean initialized = false;
    public Toolbar secondaryToolbar;
    public GyroLoadTask gyroLoadTask = null;
}
