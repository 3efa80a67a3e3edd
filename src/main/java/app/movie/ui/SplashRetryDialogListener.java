/*
 * Dialog click listener for the policy confirm dialog. With an active network it opens the privacy
 * policy; otherwise it shows the no-network error.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.SplashActivity;
import app.dynamite.DynamiteUtils;
import app.movie.core.PrivacyPolicyInfo;

public final class SplashRetryDialogListener implements DialogInterface.OnClickListener {

    public final SplashActivity activity;
    public final PrivacyPolicyInfo result;

    public SplashRetryDialogListener(SplashActivity activity, PrivacyPolicyInfo result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Network state is checked at click time, so a connection that returned after the dialog
        // appeared is used.
        if (DynamiteUtils.hasActiveNetwork(activity)) {
            // ネットワークに接続可能な場合
            activity.openPrivacyPolicy(result);
        } else {
            // ネットワークがつながっていない場合はエラーを表示
            activity.showErrorDialog(2131820766);
        }
    }
}
