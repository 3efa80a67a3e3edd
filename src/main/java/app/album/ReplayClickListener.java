/*
 * Replay click: hides both panels, shows the action buttons, the help view and the help message,
 * schedules the message to hide after three seconds, then tells the host to replay and refresh its
 * controls.
 */
package app.album;

import android.os.Handler;
import android.view.View;

import jp.co.draratro.imagingedgemobile.movie.R;

/**
 * リプレイパネルのクリックリスナ
 */

public final class ReplayClickListener implements View.OnClickListener {
    public final ErrorPanelFragment fragment;

    public  ReplayClickListener(final ErrorPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        this.fragment.panel.setVisibility(View.INVISIBLE);
        this.fragment.replayPanel.setVisibility(View.INVISIBLE);
        this.fragment.actionButtons.setVisibility(View.VISIBLE);
        this.fragment.helpView.setVisibility(View.VISIBLE);
        this.fragment.messageView.setText(R.string.play_help_message);
        this.fragment.messageView.setVisibility(View.VISIBLE);
        // Creating hideHandler here is what lets HelpClickListener cancel the delayed hide.
        this.fragment.hideHandler = new Handler();
        this.fragment.hideHandler.postDelayed(new HideTextRunnable(this.fragment), 3000);
        this.fragment.callbacks.onReplay();
        this.fragment.callbacks.updateControls();
    }
}
