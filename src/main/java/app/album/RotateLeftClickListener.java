/*
 * Sends each tap on the rotate-left button to the bottom panel's callbacks as one onRotateLeftStep
 * call, reading the callbacks at tap time.
 */
package app.album;

import android.view.View;

/**
 * Click listener for the rotate-left button
 */
public final class RotateLeftClickListener implements View.OnClickListener {
    public final BottomPanelFragment fragment;

    public  RotateLeftClickListener(final BottomPanelFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Forwards the tap straight to the host's onRotateLeftStep().
     */
    @Override
    public void onClick(final View v) {
        this.fragment.callbacks.onRotateLeftStep();
    }
}
