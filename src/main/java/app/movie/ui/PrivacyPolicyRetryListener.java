package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PrivacyPolicyActivity;
import app.movie.core.PrivacyPolicyInfo;

/**
 * Shows the retry dialog again with the same PrivacyPolicyInfo, so no new fetch happens.
 */
public final class PrivacyPolicyRetryListener implements DialogInterface.OnClickListener {

    public final PrivacyPolicyActivity activity;
    public final PrivacyPolicyInfo result;

    public PrivacyPolicyRetryListener(PrivacyPolicyActivity activity, PrivacyPolicyInfo result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showAgreementDialog(result);
    }
}
