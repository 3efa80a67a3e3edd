/*
 * Dialog click handler that closes the PrivacyPolicyActivity whenever its button is pressed,
 * whichever dialog uses it.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PrivacyPolicyActivity;

public final class PrivacyPolicyExitListener implements DialogInterface.OnClickListener {

    public final PrivacyPolicyActivity activity;

    public PrivacyPolicyExitListener(PrivacyPolicyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
