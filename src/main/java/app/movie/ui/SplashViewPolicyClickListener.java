/*
 * Click handler that opens the given privacy policy from the splash screen when a network is
 * active. Otherwise it replaces the activity's loading dialog with an OK dialog whose listener
 * keeps the same policy result.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.SplashActivity;
import app.dynamite.DynamiteUtils;
import app.movie.core.PrivacyPolicyHelper;
import app.movie.core.PrivacyPolicyInfo;

public final class SplashViewPolicyClickListener implements DialogInterface.OnClickListener {

    public final SplashActivity activity;
    public final PrivacyPolicyInfo result;

    public SplashViewPolicyClickListener(SplashActivity activity, PrivacyPolicyInfo result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Network state is checked at click time.
        if (DynamiteUtils.hasActiveNetwork(activity)) {
            // ネットワークに接続可能な場合
            activity.openPrivacyPolicy(result);
        } else {
            // ネットワークがつながっていない場合
            activity.dismissLoadingDialog();
            // The old dialog is dismissed before the field is overwritten, so no showing dialog
            // loses its only reference.
            activity.loadingDialog = PrivacyPolicyHelper.createOkDialog(activity, 2131820765, new SplashAgreeDialogListener(activity, result));
            // A finishing activity skips show, since showing a dialog on it can fail; the new
            // dialog is still stored in the field.
            if (!activity.isFinishing()) {
                activity.loadingDialog.show();
            }
        }
    }
}
