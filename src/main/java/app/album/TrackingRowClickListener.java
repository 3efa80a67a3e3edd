/*
 * Forwards each tap on the control bar's tracking row to onTrackingSelected on the fragment's
 * callback, which is read through the stored fragment at tap time.
 */
package app.album;

import android.view.View;

/**
 * Click listener for the tracking row
 */

public final class TrackingRowClickListener implements View.OnClickListener {
    public final ControlBarFragment fragment;

    public  TrackingRowClickListener(final ControlBarFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Forwards the tap straight to the host's onTrackingSelected().
     */
    @Override
    public void onClick(final View v) {
        this.fragment.callback.onTrackingSelected();
    }
}
