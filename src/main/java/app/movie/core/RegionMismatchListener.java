/*
 * Click handler that applies the region change and then replaces the whole task with a fresh
 * splash screen.
 */
package app.movie.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import jp.co.draratro.imagingedgemobile.movie.view.activity.SplashActivity;

/**
 * OK on the other-region warning: stores the picked region and starts the app again from the
 * splash screen, which then asks for the EULA of the new region.
 */
public final class RegionMismatchListener implements DialogInterface.OnClickListener {
    public final RegionManager regionManager;
    public final Activity activity;

    public RegionMismatchListener(RegionManager regionManager, Activity activity) {
        this.regionManager = regionManager;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The region is stored before the restart, so the new splash screen reads the new code.
        regionManager.applyRegion();
        Intent intent = new Intent(activity, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the old task, so Back cannot return
        // to a screen of the old region.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
