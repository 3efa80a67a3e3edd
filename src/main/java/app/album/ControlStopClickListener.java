/*
 * Click listener that forwards a click to the error panel's host by calling onClose through the
 * fragment's callbacks field.
 */
package app.album;

import android.view.View;

/**
 * 中止ボタンクリックリスナ
 */

public final class ControlStopClickListener implements View.OnClickListener {
    public final ErrorPanelFragment fragment;

    public  ControlStopClickListener(final ErrorPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        this.fragment.callbacks.onClose();
    }
}
