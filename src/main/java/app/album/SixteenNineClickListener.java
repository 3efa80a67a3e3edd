/*
 * Applies the aspect ratio carried by the tapped dialog item through the edit info callbacks, then
 * closes the dialog and sets the resolution toggle to the property_default drawable.
 */
package app.album;

import jp.co.draratro.imagingedgemobile.movie.R;
import android.view.View;

import app.movie.core.EditorConfig.AspectRatio;

/**
 * Applies the aspect ratio stored in the clicked view's tag and shows its icon.
 */
public final class SixteenNineClickListener implements View.OnClickListener {

    public final EditInfoFragment fragment;

    public SixteenNineClickListener(EditInfoFragment owner) {
        fragment = owner;
    }

    @Override
    public void onClick(View view) {
        // A tag of another type throws ClassCastException; a missing tag is passed on as null.
        AspectRatio cropType = (AspectRatio) view.getTag();
        fragment.callbacks.selectEditItem(cropType);

        fragment.dialog.dismiss();
        fragment.resolutionToggle.setBackgroundResource(R.drawable.property_default);
    }
}
