package app.album;

import android.view.View;

/**
 * 録画ボタンクリックリスナ
 */

public final class ControlRecordClickListener implements View.OnClickListener {
    public final ControlBarFragment fragment;

    public  ControlRecordClickListener(final ControlBarFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Forwards the tap straight to the host's onDismiss().
     */
    @Override
    public void onClick(final View v) {
        this.fragment.callback.onDismiss();
    }
}
