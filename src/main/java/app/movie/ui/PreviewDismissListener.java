/*
 * Dialog click handler that holds a PreviewActivity but takes no action of its own when a button
 * is pressed.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;

public final class PreviewDismissListener implements DialogInterface.OnClickListener {

    public final PreviewActivity activity;

    public PreviewDismissListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Nothing to do beyond closing the dialog.
    }
}
