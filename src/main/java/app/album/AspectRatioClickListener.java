/*
 * Opens an aspect-ratio picker for the EditInfoFragment when the bound view is clicked. It
 * inflates a popup of five radio buttons, tags each with its EditorConfig.AspectRatio value, hands
 * each to the fragment's hideUnsupportedResolution, and checks the button matching the movie
 * list's crop type. The dialog is built only while fragment.dialog is null and is then cached
 * there, so later clicks show that stored dialog.
 */
package app.album;

import jp.co.draratro.imagingedgemobile.movie.R;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import app.movie.core.EditorConfig;

public final class AspectRatioClickListener implements View.OnClickListener {
    public final EditInfoFragment fragment;

    public AspectRatioClickListener(EditInfoFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        EditInfoFragment fragment = this.fragment;

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

        LayoutInflater li = LayoutInflater.from(fragment.getActivity());
        View popup = li.inflate(R.layout.edit_popup_aspect_ratio_options, null);
        builder.setTitle(R.string.text_aspect_ratio);

        RadioButton oneOneButton = popup.findViewById(R.id.aspect_ratio_1_1);
        // The tag is set before the button goes to hideUnsupportedResolution, so the button
        // already carries its ratio value when the fragment receives it.
        oneOneButton.setTag(EditorConfig.AspectRatio.size1_1);
        fragment.hideUnsupportedResolution(oneOneButton);

        RadioButton fourFiveButton = popup.findViewById(R.id.aspect_ratio_4_5);
        fourFiveButton.setTag(EditorConfig.AspectRatio.size4_5);
        fragment.hideUnsupportedResolution(fourFiveButton);

        RadioButton fiveFourButton = popup.findViewById(R.id.aspect_ratio_5_4);
        fiveFourButton.setTag(EditorConfig.AspectRatio.size5_4);
        fragment.hideUnsupportedResolution(fiveFourButton);

        RadioButton sixteenNineButton = popup.findViewById(R.id.aspect_ratio_16_9);
        sixteenNineButton.setTag(EditorConfig.AspectRatio.size16_9);
        fragment.hideUnsupportedResolution(sixteenNineButton);

        RadioButton nineSixteenButton = popup.findViewById(R.id.aspect_ratio_9_16);
        nineSixteenButton.setTag(EditorConfig.AspectRatio.size9_16);
        fragment.hideUnsupportedResolution(nineSixteenButton);

        // Crop type codes map to buttons: 1 to 16:9, 2 to 5:4, 3 to 1:1, 4 to 4:5, 5 to 9:16. Any
        // other value, such as 0, falls back to 1:1.
        switch (fragment.movieList.cropType) {
            case 1:
                sixteenNineButton.setChecked(true);
                break;
            case 2:
                fiveFourButton.setChecked(true);
                break;
            case 3:
                oneOneButton.setChecked(true);
                break;
            case 4:
                fourFiveButton.setChecked(true);
                break;
            case 5:
                nineSixteenButton.setChecked(true);
                break;
            default:
                oneOneButton.setChecked(true);
        }

        // Listeners, the popup view and the button are attached only when the dialog is first
        // built; a later click inflates a fresh popup that is not given to the cached dialog.
        if (fragment.dialog == null) {
            sixteenNineButton.setOnClickListener(new SixteenNineClickListener(fragment));
            fiveFourButton.setOnClickListener(new FiveFourClickListener(fragment));
            oneOneButton.setOnClickListener(new OneOneClickListener(fragment));
            fourFiveButton.setOnClickListener(new FourFiveClickListener(fragment));
            nineSixteenButton.setOnClickListener(new NineSixteenClickListener(fragment));
            builder.setView(popup);
            // The positive slot carries the cancel label with a null listener, so pressing it only
            // dismisses the dialog.
            builder.setPositiveButton(R.string.btn_cancel, null);
            fragment.dialog = builder.create();
        }

        fragment.dialog.show();
    }
}
