/*
 * Opens the editor's overflow popup, inflated from menu_edit_overflow and anchored to the tapped
 * view. Item clicks go to a new OverflowMenuItemListener, which reaches the activity through this
 * object.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import jp.co.draratro.imagingedgemobile.movie.R;

import android.view.View;
import android.widget.PopupMenu;

public final class OverflowMenuClickListener implements View.OnClickListener {

    public final PreviewActivity activity;

    public OverflowMenuClickListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(activity, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_edit_overflow, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new OverflowMenuItemListener(OverflowMenuClickListener.this));
        popupMenu.show();
    }
}
