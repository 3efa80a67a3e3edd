/*
 * Click listener that closes the play menu by calling onClose on the host through the fragment's
 * callbacks field.
 */
package app.album;

import android.view.View;

/**
 * メニュー項目のリスナ
 */

public final class MenuItemClickListener implements View.OnClickListener {
    public final PlayMenuFragment fragment;

    public  MenuItemClickListener(final PlayMenuFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onClick(final View v) {
        this.fragment.callbacks.onClose();
    }
}
