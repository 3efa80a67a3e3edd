/*
 * Refits the video view to the clip's own width and height on every global layout pass, but only
 * while the player is playing; a paused or released player leaves the view as it is.
 */
package app.album;

import android.view.ViewTreeObserver;

/**
 * Fits the video view again whenever the container's layout changes.
 */
public final class PlayerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final MoviePlayerFragment fragment;

    public PlayerLayoutListener(MoviePlayerFragment owner) {
        fragment = owner;
    }

    @Override
    public void onGlobalLayout() {
        if (fragment.mediaPlayer != null && fragment.mediaPlayer.isPlaying()) {
            fragment.adjustVideoSize(fragment.mediaPlayer.getVideoWidth(), fragment.mediaPlayer.getVideoHeight());
        }
    }
}
