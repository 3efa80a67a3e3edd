/*
 * Handles a tap on the reset button by calling resetTrackingState on the tracking activity, which
 * it reaches through the owning runnable's setup task.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.view.View;

class ResetClickListener implements View.OnClickListener {
    private final ShowTrackingFragment owner;

    ResetClickListener(ShowTrackingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.setupTask.trackingActivity.resetTrackingState();
    }
}
