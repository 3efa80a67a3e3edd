/*
 * Click listener that acts on the host's isPlaying. When that returns true, it switches to the
 * replay panel with the mode help message, then calls play and updateControls; otherwise it calls
 * pause. The action buttons are hidden in both cases.
 */
package app.album;

import android.view.View;

import jp.co.draratro.imagingedgemobile.movie.R;

/**
 * 再生状態に応じて再生・一時停止を切り替えるクリックリスナ
 */

public final class ToggleClickListener implements View.OnClickListener {
    public final ErrorPanelFragment fragment;

    public  ToggleClickListener(final ErrorPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        if (fragment.callbacks.isPlaying()) {
            if (null != fragment.panel && null != fragment.replayPanel) {
                fragment.panel.setVisibility(View.INVISIBLE);
                fragment.replayPanel.setVisibility(View.VISIBLE);
                fragment.messageView.setText(R.string.play_help_message_mode);
                fragment.messageView.setVisibility(View.VISIBLE);
            }
            fragment.callbacks.play();
            fragment.callbacks.updateControls();
        } else {
            fragment.callbacks.pause();
        }
        fragment.actionButtons.setVisibility(View.INVISIBLE);
    }
}
