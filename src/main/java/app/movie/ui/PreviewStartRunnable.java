/*
 * Runnable that shows the export error dialog and then puts the preview activity back into preview
 * mode. It shows the preview surface, removes the export progress fragment and restarts the
 * current movie at the saved time, with restartPlayback's second argument false. It then makes the
 * toolbars, export button, panel and controls visible again.
 */
package app.movie.ui;

import android.view.View;

import util.FragmentTransactions;
import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.activity.ExportFailureListener;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;

public final class PreviewStartRunnable implements Runnable {
    public final ExportFailureListener presenter;

    public PreviewStartRunnable(ExportFailureListener presenter) {
        super();
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        ExportFailureListener listener = presenter;
        PreviewActivity.showExportErrorDialog(listener.previewActivity);
        PreviewActivity preview = listener.previewActivity;
        preview.isPreviewMode = true;
        preview.playerFragment.showPreviewSurface();
        // canSeek copies isPreviewMode, which was set to true just above, so seeking is enabled
        // again.
        preview.controlFragment.canSeek = preview.isPreviewMode;
        androidx.fragment.app.FragmentManager fm = preview.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction t = FragmentTransactions.beginTransaction(fm, fm);
        t.remove(preview.exportProgressFragment);
        t.commit();
        // The saved time goes into pendingTime before the restart, so playback starts from it.
        preview.playerFragment.pendingTime = preview.savedPlaybackTime;
        preview.playerFragment.restartPlayback(preview.currentIndex, false);
        preview.secondaryToolbar.setVisibility(View.VISIBLE);
        preview.primaryToolbar.setTitle(null);
        preview.primaryToolbar.setNavigationIcon(R.drawable.ic_back_white_24dp);
        preview.primaryToolbar.setNavigationContentDescription(R.string.edit_button_finish);
        preview.exportButton.setVisibility(View.VISIBLE);
        preview.panelContainer.setVisibility(View.VISIBLE);
        preview.controlFragment.getView().setVisibility(View.VISIBLE);
    }
}
