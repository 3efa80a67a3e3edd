/*
 * Dialog click handler that ends the PrivacyPolicyActivity on any button press, whichever button
 * was used.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PrivacyPolicyActivity;

public final class PrivacyPolicyCancelListener implements DialogInterface.OnClickListener {

    public final PrivacyPolicyActivity activity;

    public PrivacyPolicyCancelListener(PrivacyPolicyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
