/*
 * Loops playback: when the media player finishes, it rewinds to 0, starts again and calls the
 * owning fragment's startPlayback.
 */
package app.album;

import android.media.MediaPlayer;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {

    public final MoviePlayerFragment fragment;

    public VideoCompletionListener(MoviePlayerFragment owner) {
        fragment = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.seekTo(0);
        mp.start();
        fragment.startPlayback();
    }
}
