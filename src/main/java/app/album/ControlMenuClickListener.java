package app.album;

import android.view.View;

/**
 * メニューボタンのクリックを親に転送する
 */
public final class ControlMenuClickListener implements View.OnClickListener {
    public final ControlBarFragment fragment;

    public  ControlMenuClickListener(final ControlBarFragment fragment) {
        this.fragment = fragment;
    }


    /**
     * Forwards the tap straight to the host's onOptionOne().
     */
    @Override
    public void onClick(final View v) {
        this.fragment.callback.onOptionOne();
    }
}
