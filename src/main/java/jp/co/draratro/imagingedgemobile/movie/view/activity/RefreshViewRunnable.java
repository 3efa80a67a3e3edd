/*
 * Posted to the UI handler by PrepareEditRunnable to recompute the total duration and redraw the
 * seek-bar segments once the loaded clips are in place.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

public final class RefreshViewRunnable implements Runnable {

    public final PrepareEditRunnable owner;

    public RefreshViewRunnable(PrepareEditRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.previewActivity.controlFragment.computeTotalDuration();
        owner.previewActivity.controlFragment.drawSegments();
    }
}
