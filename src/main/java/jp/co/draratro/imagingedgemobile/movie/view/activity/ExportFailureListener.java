/*
 * On an export failure, clears the export task's running flag, then posts a Runnable to the
 * preview activity's uiHandler that returns the activity from its export state to preview mode.
 * That Runnable re-enables seeking, removes the export progress fragment and restarts playback of
 * the current item. It also makes the toolbars, export button, control view and panel visible
 * again. If uiHandler is null, only the flag is cleared and no view is touched.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import jp.co.draratro.imagingedgemobile.movie.R;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import util.FragmentTransactions;
import logging.Logger;
import app.video.export.ExportTask;

/**
 * ExportListener for the failure on export task of movie components.
 * Restores the preview screen through the activity's handler.
 */
public final class ExportFailureListener implements ExportTask.Listener {

    /**
     * Activity whose public fields this listener reads and changes directly.
     */
    public final PreviewActivity previewActivity;

    public ExportFailureListener(PreviewActivity previewActivity) {
        this.previewActivity = previewActivity;
    }

    @Override
    public void onExportFailed() {
        Logger.error("Export Failed.");
        // Both export threads stop on this.
        previewActivity.exportTask.running = false;
        Handler uiHandler = previewActivity.uiHandler;
        // With no handler the view state is left unchanged; only the running flag has been reset.
        if (uiHandler == null) {
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                final PreviewActivity activity = previewActivity;

                // Reset state to re-preview.
                activity.isPreviewMode = true;
                // The preview surface is shown again before the same movie is selected again
                // below.
                activity.playerFragment.showPreviewSurface();
                // isPreviewMode was set to true just above, so this always enables seeking.
                activity.controlFragment.canSeek = activity.isPreviewMode;
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = FragmentTransactions.newTransaction(fragmentManager, fragmentManager);
                transaction.remove(activity.exportProgressFragment);
                // commit only schedules the removal, which runs later on the main thread, after
                // restartPlayback has been called.
                transaction.commit();
                activity.playerFragment.restartPlayback(activity.currentIndex, false);

                activity.secondaryToolbar.setVisibility(View.VISIBLE);
                activity.primaryToolbar.setNavigationIcon(R.mipmap.edit_navigation_back);
                activity.primaryToolbar.setNavigationContentDescription(R.string.navigation_description);
                activity.exportButton.setVisibility(View.VISIBLE);
                activity.controlFragment.getView().setVisibility(View.VISIBLE);
                activity.panelContainer.setVisibility(View.VISIBLE);
            }
        });
    }
}
