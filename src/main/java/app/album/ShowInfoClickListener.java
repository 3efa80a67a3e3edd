package app.album;

import android.content.Context;
import android.view.View;

import app.movie.core.PlaybackSpeed;

/**
 * Handles the show-info item, which is blocked while isNotFinished reports true for x05.
 */
public final class ShowInfoClickListener implements View.OnClickListener {

    public final PlayMenuFragment fragment;

    public ShowInfoClickListener(PlayMenuFragment owner) {
        fragment = owner;
    }

    @Override
    public void onClick(View v) {
        if (PlayMenuFragment.isNotFinished(fragment, PlaybackSpeed.x05)) {
            PlayMenuFragment.showMessageDialog(fragment);
        } else {
            // Colors are refreshed first, so only the info text keeps the highlight color.
            fragment.refreshColors();
            fragment.infoText.setTextColor(((Context) fragment.callbacks).getColor(2131099694));
            fragment.callbacks.onShare();
        }
    }
}
