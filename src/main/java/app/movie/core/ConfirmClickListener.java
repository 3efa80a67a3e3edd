package app.movie.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.R;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final DialogHolder.Callback listener;

    public ConfirmClickListener(RegionManager.RegionCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast holds because the constructor only accepts a RegionCallback.
        RegionManager regionManager = ((RegionManager.RegionCallback) listener).regionManager;
        regionManager.closeDialog();
        // OK with nothing picked or preselected applies nothing.
        if (regionManager.selectedIndex < 0) {
            return;
        }
        regionManager.selectedRegionCode = regionManager.regionCodes()[regionManager.selectedIndex];
        // A region other than the app's current one shows a warning, and the OK button is handled
        // by RegionMismatchListener. A matching region is applied directly through the manager.
        // The dialog is closed before either branch.
        if(!ColloApplication.instance.settingsRepository.getRegionCode().equals(regionManager.toRegionCode(regionManager.selectedRegionCode))) {
            Activity activity = regionManager.activity;
            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            String message = activity.getResources().getString(R.string.other_region_warning_msg);
            b.setMessage(message);
            b.setPositiveButton(activity.getString(R.string.btn_ok), new RegionMismatchListener(regionManager, activity));
            AlertDialog d = b.create();
            d.show();
        }else {
            regionManager.closeDialog();
            regionManager.applyRegion();
        }
    }
}
