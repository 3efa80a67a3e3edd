package app.album;

import android.view.View;

public final class SheetRowClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // callback is set only in j, so a tap before attach finds it null.
        this.fragment.callback.onOptionTwo();
    }

    public final ControlBarFragment fragment;

    public SheetRowClickListener(ControlBarFragment controlBarFragment) {
        this.fragment = controlBarFragment;
    }

}
