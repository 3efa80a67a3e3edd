/*
 * Dialog click handler that forwards any button press to the preview activity it holds; it ignores
 * both the dialog and which button was pressed.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;

public final class PreviewExportCancelListener implements DialogInterface.OnClickListener {

    public final PreviewActivity activity;

    public PreviewExportCancelListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The button hands control to the activity's export-cancel handling.
        activity.onExportCancelled();
    }
}
