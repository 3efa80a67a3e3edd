/*
 * Once the media player is prepared, sets the fragment's seek bar max to the video duration and
 * attaches a VideoSeekBarListener, skipping this if the player or bar is null, then starts
 * playback through the fragment.
 */
package app.album;

import android.media.MediaPlayer;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    public final MoviePlayerFragment fragment;

    public VideoPreparedListener(MoviePlayerFragment owner) {
        fragment = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (fragment.mediaPlayer != null && fragment.seekBar != null) {
            fragment.seekBar.setMax(fragment.mediaPlayer.getDuration());
            fragment.seekBar.setOnSeekBarChangeListener(new VideoSeekBarListener(fragment));
        }
        fragment.startPlayback();
    }
}
