/*
 * Passes each tap on the rotate-right button to the bottom panel's callbacks as one
 * onRotateRightStep call, reading the callbacks at tap time.
 */
package app.album;

import android.view.View;

public final class RotateRightClickListener implements View.OnClickListener {
    public final BottomPanelFragment controller;

    @Override
    public final void onClick(View v) {
        // Forwards the tap as it is; callbacks must be set before the first click.
        this.controller.callbacks.onRotateRightStep();
    }

    public RotateRightClickListener(BottomPanelFragment controller) {
        this.controller = controller;
    }
}
