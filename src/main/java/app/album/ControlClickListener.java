package app.album;

import android.content.Context;
import android.view.View;

import app.movie.core.PlaybackSpeed;

/**
 * Handles the control item, which is blocked while isNotFinished reports true for x2.
 */
public final class ControlClickListener implements View.OnClickListener {

    public final PlayMenuFragment fragment;

    public ControlClickListener(PlayMenuFragment owner) {
        fragment = owner;
    }

    @Override
    public void onClick(View v) {
        if (PlayMenuFragment.isNotFinished(fragment, PlaybackSpeed.x2)) {
            PlayMenuFragment.showMessageDialog(fragment);
        } else {
            // Colors are refreshed first, so only the ×2 text keeps the highlight color.
            fragment.refreshColors();
            fragment.retryText.setTextColor(((Context) fragment.callbacks).getColor(2131099694));
            fragment.callbacks.onReplay();
        }
    }
}
