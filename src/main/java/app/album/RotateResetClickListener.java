/*
 * Passes each tap on the reset control to the bottom panel's callbacks as onResetClicked; the
 * panel reference is fixed at construction.
 */
package app.album;

import android.view.View;

public final class RotateResetClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // Forwards the tap as it is; callbacks must be set before the first click.
        this.controller.callbacks.onResetClicked();
    }

    public final BottomPanelFragment controller;

    public RotateResetClickListener(BottomPanelFragment controller) {
        this.controller = controller;
    }

}
