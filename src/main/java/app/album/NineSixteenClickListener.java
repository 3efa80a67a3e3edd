/*
 * Applies the aspect ratio carried by the tapped dialog item through the edit info fragment's
 * callbacks, then closes the dialog and switches the resolution toggle to the property_third
 * drawable.
 */
package app.album;

import jp.co.draratro.imagingedgemobile.movie.R;
import android.view.View;

import app.movie.core.EditorConfig.AspectRatio;
import jp.co.draratro.imagingedgemobile.movie.R;

/**
 * Applies the aspect ratio stored in the clicked view's tag and shows the one-third icon.
 */
public final class NineSixteenClickListener implements View.OnClickListener {

    public final EditInfoFragment fragment;

    public NineSixteenClickListener(EditInfoFragment owner) {
        fragment = owner;
    }

    @Override
    public void onClick(View view) {
        // The clicked view's tag must hold an AspectRatio, or this cast throws.
        AspectRatio cropType = (AspectRatio)view.getTag();
        fragment.callbacks.selectEditItem(cropType);

        fragment.dialog.dismiss();
        // The toggle's background is the only sign of the chosen ratio here; each ratio listener
        // sets its own drawable after the dialog closes.
        fragment.resolutionToggle.setBackgroundResource(R.drawable.property_third);
    }
}
