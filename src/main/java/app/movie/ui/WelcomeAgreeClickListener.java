package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.WelcomeActivity;
import app.movie.core.PrivacyPolicyInfo;

public final class WelcomeAgreeClickListener implements DialogInterface.OnClickListener {
    public final WelcomeActivity activity;
    public final PrivacyPolicyInfo result;

    public WelcomeAgreeClickListener(WelcomeActivity activity, PrivacyPolicyInfo result) {
        super();
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Reopens the agreement dialog with the PrivacyPolicyInfo kept from construction; the button index
        // is ignored.
        activity.showAgreementDialog(result);
    }
}
