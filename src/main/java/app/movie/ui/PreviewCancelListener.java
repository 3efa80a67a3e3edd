/*
 * Cancel listener for a preview dialog. When the dialog is cancelled, for example by the back key,
 * it calls PreviewActivity.resetAndFinish with the activity.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;

public final class PreviewCancelListener implements DialogInterface.OnCancelListener {

    public final PreviewActivity activity;

    public PreviewCancelListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        PreviewActivity.resetAndFinish(activity);
    }
}
