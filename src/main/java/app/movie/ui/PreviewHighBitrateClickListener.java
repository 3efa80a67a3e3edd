/*
 * View click handler for the high-bitrate export choice. It closes the activity's current dialog,
 * then starts export mode 1 or shows the export error dialog, depending on the activity's flag.
 */
package app.movie.ui;

import android.view.View;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;

public final class PreviewHighBitrateClickListener implements View.OnClickListener {
    public final PreviewActivity activity;

    public PreviewHighBitrateClickListener(PreviewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // activeDialog must be set when the click arrives; a null dialog throws here before any
        // export starts.
        activity.activeDialog.dismiss();
        // Export mode 1 is allowed only when isHighBitrateAllowed is set; the dialog is dismissed
        // either way.
        if (activity.isHighBitrateAllowed) {
            PreviewActivity.startExport(activity, 1);
        } else {
            PreviewActivity.showExportErrorDialog(activity);
        }
    }
}
