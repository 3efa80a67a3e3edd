package app.album;

import android.view.View;

/**
 * 再生ボタンクリックリスナ
 */

public final class ControlPlayClickListener implements View.OnClickListener {
    public final ButtonPanelFragment fragment;

    public  ControlPlayClickListener(final ButtonPanelFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Forwards the tap straight to the host's play().
     */
    @Override
    public void onClick(final View v) {
        this.fragment.callbacks.play();
    }
}
