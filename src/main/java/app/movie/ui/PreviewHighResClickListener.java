/*
 * View click handler for the high-resolution export choice. It reads the activity's
 * isHighResAllowed flag at click time and either starts export mode 0 or shows the export error
 * dialog.
 */
package app.movie.ui;

import android.view.View;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;

public final class PreviewHighResClickListener implements View.OnClickListener {
    public final PreviewActivity activity;

    public PreviewHighResClickListener(PreviewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The dialog is dismissed before the check, so it closes even when export is refused.
        activity.activeDialog.dismiss();
        if (activity.isHighResAllowed) {
            // Export mode 0 is allowed only when isHighResAllowed is set.
            PreviewActivity.startExport(activity, 0);
        } else {
            PreviewActivity.showExportErrorDialog(activity);
        }
    }
}
