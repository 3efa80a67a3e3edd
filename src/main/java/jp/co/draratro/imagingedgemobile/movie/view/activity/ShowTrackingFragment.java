/*
 * Builds the tracking panel on the UI thread once TrackingSetupTask has finished its file work. It
 * puts a new ErrorPanelFragment in the toolbar container and stores it on the activity. The
 * saved-range flag passed in decides the layout: with a saved range the panel is hidden and reset
 * and done are shown, and otherwise the panel is shown. It then wires reset and back listeners,
 * which reach the activity through setupTask.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import util.FragmentTransactions;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.draratro.imagingedgemobile.movie.R;

import app.album.ErrorPanelFragment;

class ShowTrackingFragment implements Runnable {
    final TrackingSetupTask setupTask;
    private final boolean hasTrackingRange;

    ShowTrackingFragment(TrackingSetupTask setupTask,
                         boolean hasTrackingRange) {
        this.setupTask = setupTask;
        this.hasTrackingRange = hasTrackingRange;
    }

    @Override
    public void run() {
        // The fragment is stored on the activity before the transaction because the activity's
        // callbacks read trackingFragment and check it for null.
        setupTask.trackingActivity.trackingFragment = new ErrorPanelFragment();
        FragmentManager fm = setupTask.trackingActivity.getSupportFragmentManager();
        FragmentTransaction ft = FragmentTransactions.beginTransaction(fm, fm);
        ft.replace(R.id.toolbar_fragment, setupTask.trackingActivity.trackingFragment);
        // With a saved range, reset and done are shown at once and the fragment is hidden;
        // otherwise it is shown.
        if (hasTrackingRange) {
            ft.hide(setupTask.trackingActivity.trackingFragment);
            setupTask.trackingActivity.resetButton.setVisibility(View.VISIBLE);
            setupTask.trackingActivity.doneButton.setVisibility(View.VISIBLE);
        } else {
            ft.show(setupTask.trackingActivity.trackingFragment);
        }
        ft.commit();

        setupTask.trackingActivity.resetButton.setOnClickListener(new ResetClickListener(this));
        setupTask.trackingActivity.primaryToolbar.setNavigationOnClickListener(new BackClickListener(this));
    }
}
