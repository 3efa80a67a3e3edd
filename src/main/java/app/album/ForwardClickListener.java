/*
 * Skips the shown clip ten seconds ahead and moves the seek bar and the position/duration text to
 * match; nothing happens while there is no player.
 */
package app.album;

import android.view.View;

import app.movie.core.MediaUtils;

/**
 * Moves the player ahead by ten seconds, within the clip.
 */
public final class ForwardClickListener implements View.OnClickListener {

    public final MoviePlayerFragment fragment;

    public ForwardClickListener(MoviePlayerFragment owner) {
        fragment = owner;
    }

    @Override
    public void onClick(View v) {
        if (fragment.mediaPlayer == null) {
            return;
        }
        int duration = fragment.mediaPlayer.getDuration();
        // The target is clamped to 0..duration, so at 55000 ms in a 60000 ms clip, 65000 becomes
        // 60000 and playback lands on the end.
        int position = MediaUtils.clamp(fragment.mediaPlayer.getCurrentPosition() + 10000, 0, duration);
        fragment.mediaPlayer.seekTo(position);
        fragment.seekBar.setProgress(position);
        fragment.timeText.setText(MediaUtils.formatDuration(position) + "/" + MediaUtils.formatDuration(duration));
    }
}
