/*
 * Base activity for preview screens that links an EditInfoFragment control panel to the player
 * fragment inherited from BasePlaybackActivity. After initialization it builds the control
 * fragment. Player events such as index changes, pause, sync start and time updates go into the
 * fragment's flags and seek bar, and the fragment's seek requests go back to the player. Its own
 * HandlerThread runs cross-movie restarts, while fragment state set from player callbacks is
 * posted with runOnUiThread. The flags seekPending and isTrackSwitching, together with the
 * fragment's isSeeking, inResetVideo and seekingNextMovie, are shared state that decides which
 * callbacks may move the seek bar.
 */
package app.movie.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;

import util.FragmentTransactions;
import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;
import logging.Logger;
import edit.data.EditData;
import playback.PlaybackController;
import app.album.EditInfoFragment;

public abstract class AbstractPreviewFragmentActivity extends BasePlaybackActivity implements EditInfoFragment.PlayerCallbacks {

    public EditInfoFragment controlFragment;
    public HandlerThread workThread;
    public Handler workHandler;

    /**
     * Set by noticeSeekOverMovie and cleared by onTrackingPrepared; while it is true,
     * onTimeRangeChanged refreshes only the time text and leaves the seek bar position alone.
     */
    public boolean seekPending = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The thread is started before the Handler is built, because a HandlerThread has a Looper
        // only once it runs; onDestroy quits it.
        workThread = new HandlerThread("UseTimeLinePreview");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued restarts from noticeSeekOverMovie are dropped before the looper quits, so none of
        // them starts playback after the activity is destroyed.
        workHandler.removeCallbacksAndMessages(null);
        workThread.interrupt();
        workThread.quitSafely();
    }

    @Override
    public void onPause() {
        // controlFragment stays null until the transaction posted by startInitialization commits,
        // so callbacks that can arrive earlier check it first.
        if (controlFragment != null) {
            controlFragment.resetPlayToggle();
        }
        super.onPause();
    }

    @Override
    public final void onMediaUnmounted() {
        super.onMediaUnmounted();
        if (controlFragment != null) {
            controlFragment.resetPlayToggle();
        }
    }

    @Override
    public final void onHeadsetUnplugged() {
        super.onHeadsetUnplugged();
        if (controlFragment != null) {
            controlFragment.resetPlayToggle();
        }
    }

    @Override
    public final void onViewReady() {
        // The offset and total duration are recomputed before drawSegments, so the segments are
        // drawn from the current values.
        controlFragment.computeCurrentOffset();
        controlFragment.computeTotalDuration();
        controlFragment.drawSegments();
    }

    @Override
    public final void deleteSelectedMovies(ArrayList items) {
        super.deleteSelectedMovies(items);
        controlFragment.computeCurrentOffset();
        controlFragment.drawSegments();
        // Deleting movies shifts the offsets, so the seek bar is moved back to the player's
        // current playback time after the redraw.
        controlFragment.updateSeekBar(playerFragment.currentPlaybackTime());
    }

    @Override
    public final void onDeleteFailed() {
        if (controlFragment != null) {
            controlFragment.computeTotalDuration();
            controlFragment.drawSegments();
        }
    }

    @Override
    public final void onMovieIndexChanged(int movieIndex) {
        super.onMovieIndexChanged(movieIndex);
        // The fragment's index is kept equal to the player's index; getCurrentFrame compares the
        // two to decide whether a seek belongs to the current movie.
        controlFragment.currentIndex = movieIndex;
        controlFragment.computeCurrentOffset();
    }

    @Override
    public final void onPlaybackReset() {
        if (controlFragment != null) {
            // The flag is changed inside runOnUiThread, so the fragment's fields change on the UI
            // thread whichever thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlFragment.isSeeking = false;
                }
            });
        }
    }

    @Override
    public final void onPlaybackPaused() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controlFragment.enablePlayControls();
                controlFragment.isSeeking = false;
                controlFragment.inResetVideo = false;
                // Clearing isTrackSwitching lets onTimeRangeChanged move the seek bar again after
                // a switch started by seekToTime.
                isTrackSwitching = false;
            }
        });
    }

    @Override
    public final void onSyncStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // inResetVideo stays true until onPlaybackPaused, resumePlayback or
                // onTrackingPrepared clears it. An unchecked toggle is dimmed to 0.4 alpha, and
                // the seek bar is disabled only when no touch is in progress.
                controlFragment.inResetVideo = true;
                if (controlFragment.playToggle != null) {
                    if (!controlFragment.playToggle.isChecked()) {
                        controlFragment.playToggle.setAlpha(0.4f);
                    }
                    controlFragment.playToggle.setEnabled(false);
                }
                if (!controlFragment.trackingTouch) {
                    controlFragment.seekBar.setEnabled(false);
                }
            }
        });
    }

    @Override
    public final void resumePlayback() {
        if (playerFragment != null) {
            PlaybackController player = playerFragment.player;
            if (player != null) {
                player.resume();
            }
            // Clearing resetting means the next onTrackingPrepared no longer returns early.
            playerFragment.resetting = false;
            controlFragment.isSeeking = false;
            controlFragment.inResetVideo = false;
            isTrackSwitching = false;
        }
    }

    @Override
    public final void changeVideo(int index, int time) {
        if (playerFragment != null) {
            // pendingTime is stored first so that it is already set when restartPlayback runs for
            // the new index.
            playerFragment.pendingTime = time;
            playerFragment.restartPlayback(index, false);
        }
    }

    @Override
    public final void seekTo(int progress) {
        // Seek requests reach the player only while the user is touching the seek bar.
        if (controlFragment.trackingTouch && playerFragment != null) {
            playerFragment.seekTo(progress);
        }
    }

    @Override
    public final void startSeek(int frame) {
        // Ignored when the activity is not active; otherwise playback is paused and the toggle is
        // dimmed and disabled in the same way as onSyncStart does, before the player is told where
        // the seek started.
        if (playerFragment != null && isActive) {
            playerFragment.pauseIfPlaying();
            controlFragment.resetPlayToggle();
            if (controlFragment.playToggle != null) {
                if (!controlFragment.playToggle.isChecked()) {
                    controlFragment.playToggle.setAlpha(0.4f);
                }
                controlFragment.playToggle.setEnabled(false);
            }
            playerFragment.onSeekStarted(frame);
        }
    }

    @Override
    public final long getPlaybackDuration() {
        // Reports the seek bar's progress value.
        return controlFragment.seekBar.getProgress();
    }

    @Override
    public final int getCurrentIndex() {
        // Returns index 0 when there is no player fragment.
        return playerFragment != null ? playerFragment.currentIndex : 0;
    }

    @Override
    public final boolean isTrackingEnabled() {
        return controlFragment != null && controlFragment.trackingTouch;
    }

    @Override
    public final void onTimeRangeChanged(long duration, long position) {
        // Time updates are ignored during a track switch started by seekToTime, until
        // onPlaybackPaused or resumePlayback clears the flag.
        if (isTrackSwitching) {
            return;
        }
        // Nothing to show until startInitialization's posted transaction has created the controls
        // and their view.
        if (controlFragment == null || controlFragment.getView() == null) {
            return;
        }

        // While the user is dragging or a cross-movie seek is pending, only the text is refreshed,
        // so the player's position does not move the thumb.
        if (controlFragment.trackingTouch || (seekPending)) {
            controlFragment.updateTimeText();
        } else {
            controlFragment.updateSeekBar(position);
        }
    }

    @Override
    public final void startInitialization() {
        super.startInitialization();
        // Takes two hops, first to the worker handler and then back to the UI thread, where the
        // fragment is created and committed. The argument is_need_show_edit_info is true only when
        // this activity is a PreviewActivity.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isPreview = AbstractPreviewFragmentActivity.this instanceof PreviewActivity;
                        EditInfoFragment fragment = new EditInfoFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("is_need_show_edit_info", isPreview);
                        fragment.setArguments(args);
                        controlFragment = fragment;
                        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                        androidx.fragment.app.FragmentTransaction t = FragmentTransactions.beginTransaction(fm, fm);
                        t.replace(R.id.controlsContainer, controlFragment);
                        t.show(controlFragment);
                        t.commit();
                    }
                });
            }
        });
    }

    @Override
    public final void noticeSeekOverMovie(final int offset) {
        seekPending = true;
        // Restarts still queued are removed, so repeated seeks apply only the latest offset. For
        // example, if offsets 2 and then 3 arrive before the first has started, only 3 runs.
        workHandler.removeCallbacksAndMessages(null);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playerFragment != null) {
                    PlaybackController player = playerFragment.player;
                    int state;
                    if (player != null) {
                        // The player's state is read under the player's own monitor.
                        synchronized (player) {
                            state = player.state;
                        }
                    } else {
                        state = 16;
                    }
                    // Playback resumes after the restart only when the state is 17; with no player
                    // the state is set to 16, so the restart is paused. offset is passed as the
                    // index argument of restartPlayback.
                    boolean isPlaying = state == 17;
                    playerFragment.restartPlayback(offset, isPlaying);
                }
            }
        });
    }

    @Override
    public final void seekToTime(int progress) {
        if (playerFragment != null) {
            // selectMovie is called even for -1, but isTrackSwitching is set only for other
            // values.
            playerFragment.selectMovie(progress);
        }
        if (progress != -1) {
            isTrackSwitching = true;
        }
    }

    /**
     * Returns the source time to seek to inside the current movie, -2 when no seek to
     * the next movie is pending, or -1 when the index changed or the time is out of range.
     */
    @Override
    public final long getCurrentFrame() {

        Logger.log("isNeedSeekNextMovie           currentVideoindex:" + controlFragment.currentIndex + ", nextVideoindex:" + currentIndex);

        // A seek result is computed only when the player's index equals the fragment's index; any
        // other case falls through to -1 and leaves seekingNextMovie unchanged.
        if (currentIndex == controlFragment.currentIndex) {

            Logger.log("seekProgress debug            mTotalMovieSeekbar.progress:" + controlFragment.seekBar.getProgress());

            if (!controlFragment.seekingNextMovie) {
                Logger.log("stopSeekiDebug       seekTime   calc    time:-2");
                return -2L;
            }

            final EditData.EditRange capsule = controlFragment.movieList.getEditRange(controlFragment.currentIndex);
            long resultTime = 0L;

            if (capsule == null) {
                Logger.log("stopSeekiDebug       seekTime   calc    capsule is null");
                return resultTime;
            }

            // Seek bar progress minus the movie's start offset gives the time into this movie, and
            // the speed-adjusted seek offset is added to it. For example, progress 5000 with
            // currentMovieStart 3000 gives 2000 before the offset is added.
            long seekbarProgress = controlFragment.seekBar.getProgress() - controlFragment.currentMovieStart;
            long adjustedDuration = capsule.getSpeedAdjustedDuration(0L, controlFragment.currentMovieSeekOffset);
            long time = seekbarProgress + adjustedDuration;
            Logger.log("stopSeekiDebug       seekTime   calc    time:" + time +
                    ", seekbarProgress:" + controlFragment.seekBar.getProgress() +
                    ", mPlaytimeoffset:" + controlFragment.currentMovieStart +
                    ", seekOffset:" + controlFragment.currentMovieSeekOffset +
                    ", mCurrentIndex:" + controlFragment.currentIndex);

            resultTime = capsule.toSourceTime(time);
            // The flag is cleared before the range check and set again at the end if the result is
            // out of range, so the next call tries the seek again instead of returning -2.
            controlFragment.seekingNextMovie = false;

            // The accepted range is 0 to trimRange.end inclusive. With an end of 8000, a result of
            // 8000 is returned and 8001 gives -1.
            if (resultTime >= 0L && capsule.trimRange.end >= resultTime) {
                return resultTime;
            }

            Logger.log("isNeedSeekNextMovie            resultTime is minus.  time is :" + resultTime);
            controlFragment.seekingNextMovie = true;
        }

        return -1L;
    }

    @Override
    public final void onTrackingPrepared() {

        super.onTrackingPrepared();

        if (playerFragment == null || controlFragment == null) {
            return;
        }
        // Callbacks that arrive while the player is resetting change nothing, so seekPending stays
        // set and the controls stay disabled.
        if (playerFragment.resetting) {
            return;
        }
        controlFragment.inResetVideo = false;
        seekPending = false;
        // EditData is fetched on the calling thread and used inside the UI runnable. The trim
        // range is looked up by the activity's currentIndex, and the time text is refreshed only
        // when an entry exists.
        final EditData editData = EditData.getInstance(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (controlFragment.resolutionToggle != null) {
                    controlFragment.resolutionToggle.setEnabled(true);
                }
                controlFragment.enablePlayControls();
                EditData.TimeSpan trimRange = editData.getTrimRanges().get(currentIndex);
                if (trimRange != null) {
                    controlFragment.updateTimeText();
                }
            }
        });
    }

}
