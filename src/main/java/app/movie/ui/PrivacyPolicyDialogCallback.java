/*
 * Drives the PrivacyPolicyActivity's dialogs through a privacy policy fetch. onFetchStarted stores
 * and shows a progress dialog, and both onFetchFailed and onFetchSucceeded dismiss it first. A
 * failure replaces any agreement dialog with a message whose button is handled by
 * PrivacyPolicyFinishListener. A success either shows the agreement dialog or applies the result
 * and loads the web view.
 */
package app.movie.ui;

import android.app.AlertDialog;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PrivacyPolicyActivity;
import app.movie.core.PrivacyPolicyFinishListener;
import app.movie.core.PrivacyPolicyHelper;
import app.movie.core.ProgressDialogFactory;
import app.movie.core.PrivacyPolicyInfo;

public final class PrivacyPolicyDialogCallback implements PrivacyPolicyHelper.PolicyListener {

    public final PrivacyPolicyActivity activity;

    public PrivacyPolicyDialogCallback(PrivacyPolicyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFetchStarted() {

        // Stored in loadingDialog so the later dismissLoadingDialog calls can close it, even when
        // it was never shown because the activity was finishing.
        activity.loadingDialog = ProgressDialogFactory.createProgressDialog(activity);
        if (!activity.isFinishing()) {
            activity.loadingDialog.show();
        }
    }

    @Override
    public final void onFetchFailed() {

        activity.dismissLoadingDialog();
        activity.dismissAgreementDialog();
        AlertDialog.Builder messageBuilder = new AlertDialog.Builder(activity);
        // Being non-cancelable, the message cannot be closed by back press or an outside touch,
        // only by its positive button.
        messageBuilder
		    .setMessage(activity.getResources().getString(2131820767))
		    .setPositiveButton(
                2131820592,
                new PrivacyPolicyFinishListener(activity)
            )
		    .setCancelable(false);
        activity.agreementDialog = messageBuilder.create();
        if (!activity.isFinishing()) {
            activity.agreementDialog.show();
        }
    }

    @Override
    public final void onFetchSucceeded(PrivacyPolicyInfo result) {

        activity.dismissLoadingDialog();
        // A result that needs an update goes to the retry dialog. Only a result that needs none is
        // copied in and displayed. result must be non-null.
        if (result.updateNeeded) {
            activity.showAgreementDialog(result);
        } else {
            activity.url = result.url;
            activity.serverDate = result.serverDate;
            activity.regionGroup = result.regionGroup;
            activity.agreedPpVersion = result.version;
            activity.setupWebView();
        }
    }
}
