/*
 * Observes touches on the video area without consuming any of them, since onTouch always returns
 * false whatever the action is.
 */
package app.album;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on the player's video area: passed on to the views below.
 */
public final class VideoTouchListener implements View.OnTouchListener {
    public final EditInfoFragment fragment;

    public VideoTouchListener(EditInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }
}
