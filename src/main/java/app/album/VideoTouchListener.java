package app.album;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of the control bar's video touch area; it leaves every touch to the views
 * beneath.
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
