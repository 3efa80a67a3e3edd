package app.album;

import android.view.View;

/**
 * ロックボタンクリックリスナ
 */
public final class ControlLockClickListener implements View.OnClickListener {
    public final BottomPanelFragment fragment;

    public  ControlLockClickListener(final BottomPanelFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Forwards the tap straight to the host's lock().
     */
    @Override
    public void onClick(final View v) {
        this.fragment.callbacks.onSaveClicked();
    }
}
