/*
 * Handles acceptance in the privacy policy agreement dialog. With an active network it copies the
 * fetched policy's url, server date, region group and version into the activity and loads the web
 * view. Without a network it swaps in an OK dialog whose button reopens the agreement dialog with
 * the same result.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PrivacyPolicyActivity;
import app.dynamite.DynamiteUtils;
import app.movie.core.PrivacyPolicyHelper;
import app.movie.core.PrivacyPolicyInfo;

public final class PrivacyPolicyAcceptListener implements DialogInterface.OnClickListener {

    public final PrivacyPolicyActivity activity;
    public final PrivacyPolicyInfo result;

    public PrivacyPolicyAcceptListener(PrivacyPolicyActivity activity, PrivacyPolicyInfo result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        if (DynamiteUtils.hasActiveNetwork(activity)) {
            activity.url = result.url;
            activity.serverDate = result.serverDate;
            activity.regionGroup = result.regionGroup;
            activity.agreedPpVersion = result.version;
            activity.setupWebView();
        } else {
            // The current dialog is dismissed before agreementDialog is reassigned, so it is not
            // left on screen without a reference.
            activity.dismissAgreementDialog();
            activity.agreementDialog = PrivacyPolicyHelper.createOkDialog(
                activity,
                2131820765,
                new PrivacyPolicyRetryListener(activity, result)
            );

            // While the activity is finishing the new dialog is stored but not shown.
            if (!activity.isFinishing()) {
                activity.agreementDialog.show();
            }
        }
    }
}
