/*
 * Runnable that brings the preview back through the ExportFailureListener's preview activity. It
 * copies the saved playback time into the player fragment's pendingTime and then reattaches the
 * player fragment. Finally it makes the control fragment's view visible again. pendingTime is set
 * before attachPlayerFragment, so the time is in place when the player is attached.
 */
package app.movie.ui;

import android.view.View;

import jp.co.draratro.imagingedgemobile.movie.view.activity.ExportFailureListener;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;

public final class PreviewResumeRunnable implements Runnable {
    public final ExportFailureListener presenter;

    public PreviewResumeRunnable(ExportFailureListener presenter) {
        super();
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        ExportFailureListener listener = presenter;
        PreviewActivity preview = listener.previewActivity;
        preview.playerFragment.pendingTime = preview.savedPlaybackTime;
        preview.attachPlayerFragment();
        listener.previewActivity.controlFragment.getView().setVisibility(View.VISIBLE);
    }
}
