/*
 * Dialog button handler that calls TopScreenActivity.onPermissionsGranted on any click, whichever
 * button index is passed.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.TopScreenActivity;

public final class TopScreenDialogClickListener implements DialogInterface.OnClickListener {
    public final TopScreenActivity activity;

    public TopScreenDialogClickListener(TopScreenActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.onPermissionsGranted();
    }
}
