package app.album;

import android.view.View;

/**
 * スキップボタンクリックリスナ
 */

public final class ControlSkipClickListener implements View.OnClickListener {
    public final ButtonPanelFragment fragment;

    public  ControlSkipClickListener(final ButtonPanelFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Forwards the tap straight to the host's skip().
     */
    @Override
    public void onClick(final View v) {
        this.fragment.callbacks.skip();
    }
}
