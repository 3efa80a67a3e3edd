/*
 * Wires the button panel's frame button to the host callbacks; the callbacks field is read on each
 * tap, not captured when the listener is built.
 */
package app.album;

import android.view.View;

/**
 * Frame tool button click listener
 */

public final class FrameButtonClickListener implements View.OnClickListener {
    public final ButtonPanelFragment fragment;

    public  FrameButtonClickListener(final ButtonPanelFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Forwards the tap straight to the host's onFrameSelected().
     */
    @Override
    public void onClick(final View v) {
        this.fragment.callbacks.onFrameSelected();
    }
}
