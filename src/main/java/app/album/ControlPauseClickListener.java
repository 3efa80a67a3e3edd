package app.album;

import android.view.View;

/**
 * 一時停止ボタンクリックリスナ
 */

public final class ControlPauseClickListener implements View.OnClickListener {
    public final ButtonPanelFragment fragment;

    public  ControlPauseClickListener(final ButtonPanelFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Forwards the tap straight to the host's pause().
     */
    @Override
    public void onClick(final View v) {
        this.fragment.callbacks.pause();
    }
}
