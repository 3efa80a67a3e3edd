/*
 * Dialog click listener that shows the privacy policy agreement dialog for the result captured at
 * construction, whichever button was pressed.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.SplashActivity;
import app.movie.core.PrivacyPolicyInfo;

public final class SplashAgreeDialogListener implements DialogInterface.OnClickListener {

    public final SplashActivity activity;
    public final PrivacyPolicyInfo result;

    public SplashAgreeDialogListener(SplashActivity activity, PrivacyPolicyInfo result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The same result object is passed on, so the agreement dialog uses the data from the
        // original fetch.
        activity.showAgreementDialog(result);
    }
}
