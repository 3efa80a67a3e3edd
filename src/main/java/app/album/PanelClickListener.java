/*
 * Click listener for the error panel that asks the host to pause playback through the fragment's
 * callbacks.
 */
package app.album;

import android.view.View;

/**
 * エラーパネルのクリックリスナ
 */

public final class PanelClickListener implements View.OnClickListener {
    public final ErrorPanelFragment fragment;

    public  PanelClickListener(final ErrorPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        this.fragment.callbacks.pause();
    }
}
