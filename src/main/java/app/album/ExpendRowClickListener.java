/*
 * Forwards each tap on the control bar's expend row to onExpendSelected on the fragment's
 * callback, which is read through the stored fragment at tap time.
 */
package app.album;

import android.view.View;

public final class ExpendRowClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // callback is set only in onAttach, so a tap before attach finds it null.
        this.fragment.callback.onExpendSelected();
    }

    public final ControlBarFragment fragment;

    public ExpendRowClickListener(ControlBarFragment controlBarFragment) {
        this.fragment = controlBarFragment;
    }

}
