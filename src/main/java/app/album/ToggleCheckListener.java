/*
 * Reacts to the EditInfoFragment play toggle only while the fragment allows seeking. It re-enables
 * the play controls, ends any seek and makes the seek bar unclickable. Then it sets the toggle's
 * icon and spoken label to pause or play and resumes or stops playback through the fragment's
 * callbacks.
 */
package app.album;

import jp.co.draratro.imagingedgemobile.movie.R;
import android.widget.CompoundButton;

public final class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final EditInfoFragment fragment;

    public ToggleCheckListener(EditInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        EditInfoFragment fragment = this.fragment;
        // When canSeek is false the change is ignored, leaving the icon and playback untouched.
        if (fragment.canSeek) {
            fragment.enablePlayControls();
            fragment.isSeeking = false;
            fragment.seekBar.setClickable(false);

            if (isChecked) {
                fragment.playToggle.setBackgroundResource(R.drawable.edit_top_movie_pause);
                fragment.playToggle.setContentDescription(fragment.getString(R.string.text_pause));
                fragment.callbacks.resumePlayback();
                return;
            }

            fragment.playToggle.setBackgroundResource(R.drawable.edit_top_movie_play);
            fragment.playToggle.setContentDescription(fragment.getString(R.string.text_play));
            fragment.callbacks.stopPlayback();
        }
    }
}
