/*
 * Drives the rotate-left hold state. A press, when neither rotatingLeft nor rotatingRight is set
 * on the panel, asks the callbacks to start and shows rotateLeftHoldFrame. A lift or cancel always
 * reports the release and hides the frame, and other actions such as moves are ignored.
 */
package app.album;

import android.view.MotionEvent;
import android.view.View;

/**
 * 押下中にオーバーレイとボタンを表示するタッチリスナ
 */

public final class RotateLeftHoldListener implements View.OnTouchListener {
    public final BottomPanelFragment fragment;

    public  RotateLeftHoldListener(final BottomPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //押下時、親にオーバーレイ表示を依頼してボタンを表示
                if (!this.fragment.rotatingLeft && !this.fragment.rotatingRight) {
                    this.fragment.callbacks.onRotateLeftPressed();
                    this.fragment.rotateLeftHoldFrame.setVisibility(View.VISIBLE);
                }
                break;
            case MotionEvent.ACTION_CANCEL: // a press taken by a parent ends as a lift does
            case MotionEvent.ACTION_UP:
                //離したらオーバーレイとボタンを隠す
                this.fragment.callbacks.onRotateLeftReleased();
                this.fragment.rotateLeftHoldFrame.setVisibility(View.INVISIBLE);
                break;
            default:
        }
        // Returning false leaves the event to the view's own handling.
        return false;
    }
}
