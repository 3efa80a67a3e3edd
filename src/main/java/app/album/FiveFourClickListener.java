/*
 * Applies the aspect ratio carried by the tapped dialog item through the edit info callbacks, then
 * closes the dialog and sets the resolution toggle to the edit_aspect_5_4 image.
 */
package app.album;

import jp.co.draratro.imagingedgemobile.movie.R;
import android.view.View;

import app.movie.core.EditorConfig.AspectRatio;

/**
 * Applies the aspect ratio stored in the clicked view's tag and shows its icon.
 */
public final class FiveFourClickListener implements View.OnClickListener {

    public final EditInfoFragment fragment;

    public FiveFourClickListener(EditInfoFragment owner) {
        fragment = owner;
    }

    @Override
    public void onClick(View view) {
        // A tag of another type throws ClassCastException; a missing tag is passed on as null.
        AspectRatio cropType = (AspectRatio) view.getTag();
        fragment.callbacks.selectEditItem(cropType);

        fragment.dialog.dismiss();
        fragment.resolutionToggle.setBackgroundResource(R.mipmap.edit_aspect_5_4);
    }
}
