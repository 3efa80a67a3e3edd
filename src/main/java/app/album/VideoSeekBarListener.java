/*
 * Lets the user scrub a single MediaPlayer video from the fragment's seek bar, whose progress is
 * in milliseconds. Touch down records whether the player was playing and pauses it. Each user move
 * seeks to the progress and rewrites the time text as current over total duration. Release
 * restarts playback only if it was playing before the drag.
 */
package app.album;

import android.widget.SeekBar;

import app.movie.core.MediaUtils;

public final class VideoSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final MoviePlayerFragment fragment;

    /**
     * Captured on touch down, so that release only resumes a player that the drag paused.
     */
    public boolean wasPlaying = false;

    public VideoSeekBarListener(MoviePlayerFragment owner) {
        fragment = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            fragment.mediaPlayer.seekTo(progress);

            // Update time text
            String currentTime = MediaUtils.formatDuration(progress);
            String totalTime = MediaUtils.formatDuration(fragment.mediaPlayer.getDuration());
            fragment.timeText.setText(currentTime + "/" + totalTime);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Remember playing state and pause
        wasPlaying = fragment.mediaPlayer.isPlaying();
        fragment.mediaPlayer.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Resume if was playing
        if (wasPlaying) {
            fragment.mediaPlayer.start();
        }
    }
}
