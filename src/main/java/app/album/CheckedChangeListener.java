package app.album;

import jp.co.draratro.imagingedgemobile.movie.R;
import android.widget.CompoundButton;

/**
 * Listener to respond to user tapping at the playback button in EditRangeFragment UI.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final EditRangeFragment panel;

    /**
     * Constructor
     */
    public CheckedChangeListener(EditRangeFragment panel) {
        this.panel = panel;
    }

    /**
     * Handles pressing playback button stopping and resuming on clicking.
     */
    @Override
    public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // Checked means playing: the pause description and outlined background are shown.
        // Unchecked shows the play description and solid background. panel.playbackListener must
        // be set before the first toggle.
        if (isChecked) {
            panel.toggleButton.setBackgroundResource(R.drawable.button_circular);
            panel.toggleButton.setContentDescription(panel.getString(R.string.content_description_pause));
            panel.playbackListener.resumePlayback();
        } else {
            panel.toggleButton.setBackgroundResource(R.drawable.button_circular_solid);
            panel.toggleButton.setContentDescription(panel.getString(R.string.content_description_play));
            panel.playbackListener.stopPlayback();
        }
    }
}
