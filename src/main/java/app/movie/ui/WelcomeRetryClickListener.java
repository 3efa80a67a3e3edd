/*
 * Dialog button handler that opens the privacy policy for the PrivacyPolicyInfo kept from
 * construction when a network is active, and otherwise shows the fatal no-network error.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.activity.WelcomeActivity;
import app.dynamite.DynamiteUtils;
import app.movie.core.PrivacyPolicyInfo;

public final class WelcomeRetryClickListener implements DialogInterface.OnClickListener {
    public final WelcomeActivity activity;
    public final PrivacyPolicyInfo result;

    public WelcomeRetryClickListener(WelcomeActivity activity, PrivacyPolicyInfo result) {
        super();
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The network is checked at click time, so a connection that returns while the dialog is
        // open lets the policy open.
        if (DynamiteUtils.hasActiveNetwork(activity)) {
            activity.openPrivacyPolicy(result);
        } else {
            activity.showFatalErrorDialog(R.string.err_cannot_start_network);
        }
    }
}
