/*
 * Turns speed off from the play menu: refreshColors runs first, so no speed item keeps the
 * highlight, and then onSpeedOffSelected is sent to the menu's callbacks.
 */
package app.album;

import android.view.View;

/**
 * Speed-off item: removes the speed range through the host
 */
public final class SpeedOffClickListener implements View.OnClickListener {
    public final PlayMenuFragment fragment;

    public  SpeedOffClickListener(final PlayMenuFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Resets the text colors first, then forwards the speed-off choice to the host.
     */
    @Override
    public void onClick(final View v) {
        fragment.refreshColors();
        fragment.callbacks.onSpeedOffSelected();
    }
}
