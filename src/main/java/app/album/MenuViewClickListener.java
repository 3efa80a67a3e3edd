/*
 * Closes the speed menu by calling onClose on its callbacks; the listener keeps only the menu
 * fragment and does nothing else on a tap.
 */
package app.album;

import android.view.View;

/**
 * Done bar of the speed menu: hands the close to the menu's callbacks, which save the speed range.
 */
public final class MenuViewClickListener implements View.OnClickListener {
    public final PlayMenuFragment fragment;

    public MenuViewClickListener(PlayMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.callbacks.onClose();
    }
}
