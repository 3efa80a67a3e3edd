/*
 * Forwards each tap on the control bar's rotate row to onRotateSelected on the fragment's
 * callback, which is read through the stored fragment at tap time.
 */
package app.album;

import android.view.View;

/**
 * Click listener for the rotate row
 */
public final class RotateRowClickListener implements View.OnClickListener {
    public final ControlBarFragment fragment;

    public  RotateRowClickListener(final ControlBarFragment fragment) {
        this.fragment = fragment;
    }


    /**
     * Forwards the tap straight to the host's onRotateSelected().
     */
    @Override
    public void onClick(final View v) {
        this.fragment.callback.onRotateSelected();
    }
}
