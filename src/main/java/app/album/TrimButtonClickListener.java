/*
 * Wires the button panel's trim button to the host callbacks; the callbacks field is read on each
 * tap, not captured when the listener is built.
 */
package app.album;

import android.view.View;

/**
 * Trim tool button click listener
 */

public final class TrimButtonClickListener implements View.OnClickListener {
    public final ButtonPanelFragment fragment;

    public  TrimButtonClickListener(final ButtonPanelFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Forwards the tap straight to the host's onTrimSelected().
     */
    @Override
    public void onClick(final View v) {
        this.fragment.callbacks.onTrimSelected();
    }
}
