package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.a_2;
import androidx.fragment.app.k_2;

import util.FragmentTransactions;
import jp.co.draratro.imagingedgemobile.movie.R;
import logging.Logger;
import app.video.export.ExportTask;

/**
 * ExportListener for the failure on export task of movie components.
 * Restores the preview screen through the activity's handler.
 */
public final class ExportFailureListener implements ExportTask.ExportListener {

    public final PreviewActivity previewActivity;

    public ExportFailureListener(PreviewActivity previewActivity) {
        this.previewActivity = previewActivity;
    }

    @Override
    public void onExportFailed() {
        Logger.error("Export Failed.");
        Handler uiHandler = previewActivity.uiHandler;
        // Without a UI handler the failure is only logged and the preview is not restored.
        if (uiHandler == null) {
            return;
        }

        // All view and fragment changes go through uiHandler rather than the thread that reported
        // the failure.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                final PreviewActivity activity = previewActivity;

                // Reset state to re-preview.
                activity.isPreviewMode = true;
                // The playback controller is released before the same movie is selected again
                // below.
                activity.playbackController.release();
                // Copied after the flag is set, so the control fragment matches the activity.
                activity.controlFragment.previewMode = activity.isPreviewMode;
                k_2 fragmentManager = activity.I0();
                a_2 transaction = FragmentTransactions.newTransaction(fragmentManager, fragmentManager);
                transaction.n(activity.playbackFragment);
                transaction.f();
                activity.playbackController.selectMovie(activity.currentIndex, false);

                // Restores the toolbars, play button and panels used in preview mode.
                activity.secondaryToolbar.setVisibility(View.VISIBLE);
                activity.primaryToolbar.setNavigationIcon(R.mipmap.ic_delete);
                activity.primaryToolbar.setNavigationContentDescription(R.string.content_description_to_remove_movie);
                activity.playButton.setVisibility(View.VISIBLE);
                activity.controlFragment.controlsContainer.setVisibility(View.VISIBLE);
                activity.panelContainer.setVisibility(View.VISIBLE);
            }
        });
    }
}
