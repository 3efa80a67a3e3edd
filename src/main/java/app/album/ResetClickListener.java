package app.album;

import android.content.Context;
import android.view.View;

import app.movie.core.PlaybackSpeed;

/**
 * Handles the reset item, which is blocked while isNotFinished reports true for x025.
 */
public final class ResetClickListener implements View.OnClickListener {

    public final PlayMenuFragment fragment;

    public ResetClickListener(PlayMenuFragment owner) {
        fragment = owner;
    }

    @Override
    public void onClick(View v) {
        if (PlayMenuFragment.isNotFinished(fragment, PlaybackSpeed.x025)) {
            PlayMenuFragment.showMessageDialog(fragment);
        } else {
            // Colors are refreshed first, so only the reset text keeps the highlight color.
            fragment.refreshColors();
            fragment.resetText.setTextColor(((Context) fragment.callbacks).getColor(2131099694));
            fragment.callbacks.onSave();
        }
    }
}
