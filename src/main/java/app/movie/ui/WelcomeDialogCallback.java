/*
 * Handles the privacy policy fetch for WelcomeActivity. It shows a progress dialog when the fetch
 * starts; when it ends, it dismisses that dialog and either posts a WelcomeStatusTask to continue
 * the welcome flow or shows a dialog. A failed fetch still continues if the region group stored
 * under "pp_region_group" passes EnumRegionGroup.isAgreedMinimumVersion. Otherwise a fatal error
 * reports either a missing network or a location that cannot be verified. A fetched policy that
 * needs an update leads to the agreement dialog or to a confirm dialog wired to
 * WelcomeRetryClickListener.
 */
package app.movie.ui;

import android.content.Context;
import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.common.EnumRegionGroup;
import jp.co.draratro.imagingedgemobile.movie.view.activity.WelcomeActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.WelcomeStatusTask;
import prefs.PreferencesProvider;
import app.dynamite.DynamiteUtils;
import app.movie.core.PrivacyPolicyHelper;
import app.movie.core.ProgressDialogFactory;
import app.movie.core.PrivacyPolicyInfo;

public final class WelcomeDialogCallback implements PrivacyPolicyHelper.PolicyListener {
    public final WelcomeActivity activity;

    public WelcomeDialogCallback(WelcomeActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onFetchStarted() {
        activity.progressDialog = ProgressDialogFactory.createProgressDialog(activity);
        // The dialog is created and stored even when the activity is finishing, but it is shown
        // only when the activity is not finishing.
        if (activity.isFinishing()) {
            return;
        }
        activity.progressDialog.show();
    }

    @Override
    public final void onFetchFailed() {
        activity.dismissProgressDialog();
        Context context = activity;
        // On failure the region group saved from an earlier run, not the fetched one, decides
        // whether the flow may go on.
        boolean agreed = EnumRegionGroup.isAgreedMinimumVersion(PreferencesProvider.getPreferences(context).getString("pp_region_group", ""));
        if (agreed) {
            activity.handler.post(new WelcomeStatusTask(activity));
        } else {
            // Without an active network the no-network message is shown; with one, the location
            // message is shown.
            if (!DynamiteUtils.hasActiveNetwork(context)) {
                activity.showFatalErrorDialog(R.string.err_cannot_start_network);
                return;
            }
            activity.showFatalErrorDialog(R.string.err_cannot_verify_location);
        }
    }

    @Override
    public final void onFetchSucceeded(PrivacyPolicyInfo policyInfo) {
        activity.dismissProgressDialog();
        boolean updateNeeded = policyInfo.updateNeeded;
        // With no update needed the flow goes on; otherwise the region group must pass the version
        // check, or a confirm dialog offers the privacy policy.
        if (updateNeeded) {
            String regionGroup = policyInfo.regionGroup;
            // A null region group counts as failing the check.
            boolean agreedMinVersion = regionGroup != null ? EnumRegionGroup.isAgreedMinimumVersion(regionGroup) : false;
            if (agreedMinVersion) {
                activity.showAgreementDialog(policyInfo);
            } else {
                // Any earlier update dialog is dealt with before the field is overwritten by the
                // new confirm dialog.
                activity.dismissUpdateDialog();
                DialogInterface.OnClickListener retryListener = new WelcomeRetryClickListener(activity, policyInfo);
                activity.updateDialog = PrivacyPolicyHelper.createConfirmDialog(activity, retryListener);
                // The confirm dialog is stored in every case but shown only when the activity is
                // not finishing.
                if (!activity.isFinishing()) {
                    activity.updateDialog.show();
                }
            }
        } else {
            activity.handler.post(new WelcomeStatusTask(activity));
        }
    }
}
