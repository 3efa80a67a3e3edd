/*
 * Handles a tap on the toolbar's navigation icon by calling confirmExit(false) on the tracking
 * activity, which it reaches through the owning runnable's setup task.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    private final ShowTrackingFragment owner;

    BackClickListener(ShowTrackingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.setupTask.trackingActivity.confirmExit(false);
    }
}
