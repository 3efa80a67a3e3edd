/*
 * Wires the button panel's speed button to the host callbacks; the callbacks field is read on each
 * tap, not captured when the listener is built.
 */
package app.album;

import android.view.View;

/**
 * Speed tool button click listener
 */

public final class SpeedButtonClickListener implements View.OnClickListener {
    public final ButtonPanelFragment fragment;

    public  SpeedButtonClickListener(final ButtonPanelFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Forwards the tap straight to the host's onSpeedSelected().
     */
    @Override
    public void onClick(final View v) {
        this.fragment.callbacks.onSpeedSelected();
    }
}
