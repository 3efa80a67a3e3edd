package jp.co.draratro.imagingedgemobile.movie.view.activity;

import util.FragmentTransactions;

import android.view.View;

import androidx.fragment.app.k_2;

import jp.co.draratro.imagingedgemobile.movie.R;

import app.album.ErrorPanelFragment;

/**
 * Runs on the UI thread after TrackingSetupTask; adds a new panel fragment and wires reset and
 * back.
 */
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
        setupTask.trackingActivity.trackingFragment = new ErrorPanelFragment();
        k_2 fm = setupTask.trackingActivity.I0();
        androidx.fragment.app.a_2 ft = FragmentTransactions.beginTransaction(fm, fm);
        ft.d(R.id.toolbar_fragment, setupTask.trackingActivity.trackingFragment);
        // With a saved range, reset and done are shown at once and the fragment goes through k;
        // otherwise through p.
        if (hasTrackingRange) {
            ft.k(setupTask.trackingActivity.trackingFragment);
            setupTask.trackingActivity.resetButton.setVisibility(View.VISIBLE);
            setupTask.trackingActivity.doneButton.setVisibility(View.VISIBLE);
        } else {
            ft.p(setupTask.trackingActivity.trackingFragment);
        }
        ft.f();

        // Listeners are set in both cases.
        setupTask.trackingActivity.resetButton.setOnClickListener(new ResetClickListener(this));
        setupTask.trackingActivity.toolbar.setNavigationOnClickListener(new BackClickListener(this));
    }
}
