/*
 * Gates the ×1/2 speed item on the play menu: an unsupported speed opens the menu's message dialog
 * instead, otherwise the item is highlighted and the choice goes to the menu's callbacks.
 */
package app.album;

import android.content.Context;
import android.view.View;

import app.movie.core.PlaybackSpeed;
import jp.co.draratro.imagingedgemobile.movie.R;

/**
 * Handles the ×1/2 item, which is blocked while isUnsupported reports true for x05.
 */
public final class HalfSpeedClickListener implements View.OnClickListener {

    public final PlayMenuFragment fragment;

    public HalfSpeedClickListener(PlayMenuFragment owner) {
        fragment = owner;
    }

    @Override
    public void onClick(View v) {
        if (PlayMenuFragment.isUnsupported(fragment, PlaybackSpeed.x05)) {
            PlayMenuFragment.showMessageDialog(fragment);
        } else {
            // Colors are refreshed first, so only the ×1/2 text keeps the highlight color.
            fragment.refreshColors();
            // The callbacks object also serves as the Context for the color lookup, so it must be
            // a Context or this cast throws.
            fragment.halfSpeedText.setTextColor(((Context) fragment.callbacks).getColor(R.color.speed_highlight));
            fragment.callbacks.onHalfSpeedSelected();
        }
    }
}
