/*
 * Click listener for the help view: it cancels the pending hide, asks the host to retry, keeps the
 * message visible and turns the panel label light green.
 */
package app.album;

import android.view.View;

import jp.co.draratro.imagingedgemobile.movie.R;
import android.widget.TextView;

/**
 * ヘルプボタンのクリックリスナ
 */

public final class HelpClickListener implements View.OnClickListener {

    public final ErrorPanelFragment fragment;

    public  HelpClickListener(final ErrorPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        // hideHandler is only created in ReplayClickListener, so this click must follow a replay
        // click.
        this.fragment.hideHandler.removeCallbacksAndMessages(null);
        this.fragment.callbacks.onRetry();
        this.fragment.messageView.setVisibility(View.VISIBLE);
        ((TextView) this.fragment.panel.findViewById(R.id.errorPanelLabel)).setTextColor(this.fragment.getContext().getColor(R.color.lightGreen));
    }
}
