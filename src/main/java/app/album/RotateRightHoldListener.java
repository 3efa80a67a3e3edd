/*
 * Drives the rotate-right hold state. A press, when neither rotation flag is set on the panel,
 * asks the callbacks to start and shows rotateRightHoldFrame. A lift or cancel always reports the
 * release and hides the frame, and every other action falls through unhandled.
 */
package app.album;

import android.view.MotionEvent;
import android.view.View;

public final class RotateRightHoldListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Action 1 is ACTION_UP and 0 is ACTION_DOWN. Returning false passes the event on to other
        // handlers.
        switch(event.getAction()) {
        case MotionEvent.ACTION_CANCEL: // ACTION_CANCEL ends the press as a lift does.
        case MotionEvent.ACTION_UP:
            // The release is sent even when the press was ignored, so onRotateRightReleased can
            // arrive without a matching onRotateRightPressed.
            this.controller.callbacks.onRotateRightReleased();
            this.controller.rotateRightHoldFrame.setVisibility(View.INVISIBLE);
            break;
        case MotionEvent.ACTION_DOWN:
            // A press is ignored while rotatingLeft or rotatingRight is set.
            if (this.controller.rotatingLeft || this.controller.rotatingRight)
                break;
            this.controller.callbacks.onRotateRightPressed();
            this.controller.rotateRightHoldFrame.setVisibility(View.VISIBLE);
        }
        return false;
    }

    public final BottomPanelFragment controller;

    public RotateRightHoldListener(BottomPanelFragment controller) {
        this.controller = controller;
    }

}
