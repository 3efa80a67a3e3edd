/*
 * Keeps the player in step with the play toggle, calling startPlayback or pausePlayback on the
 * fragment only when the player's playing state differs from the toggle.
 */
package app.album;

import android.widget.CompoundButton;

/**
 * Starts or pauses the player as the play toggle is switched.
 */
public final class PlayToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final MoviePlayerFragment fragment;

    public PlayToggleListener(MoviePlayerFragment owner) {
        fragment = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The player is set to null when the surface is destroyed, so a toggle after that changes
        // nothing.
        if (fragment.mediaPlayer == null) {
            return;
        }
        if (isChecked) {
            if (!fragment.mediaPlayer.isPlaying()) {
                fragment.startPlayback();
            }
        } else if (fragment.mediaPlayer.isPlaying()) {
            fragment.pausePlayback();
        }
    }
}
