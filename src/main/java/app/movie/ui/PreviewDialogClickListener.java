/*
 * Dialog button handler that resets and finishes the given PreviewActivity through
 * PreviewActivity.resetAndFinish, whichever button index is clicked.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;

public final class PreviewDialogClickListener implements DialogInterface.OnClickListener {
    public final PreviewActivity activity;

    public PreviewDialogClickListener(PreviewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PreviewActivity.resetAndFinish(activity);
    }
}
