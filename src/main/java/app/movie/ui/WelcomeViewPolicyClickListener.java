/*
 * Reads the network state at click time, so a connection lost after the dialog appeared still
 * leads to the offline path. On that path the same policy result is passed to a
 * WelcomeAgreeClickListener, and the new OK dialog is stored in the activity's updateDialog field.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.WelcomeActivity;
import app.dynamite.DynamiteUtils;
import app.movie.core.PrivacyPolicyHelper;
import app.movie.core.PrivacyPolicyInfo;

/**
 * View-policy button handler: opens the privacy policy when online, otherwise shows an offline message.
 */
public final class WelcomeViewPolicyClickListener implements DialogInterface.OnClickListener {

    public final WelcomeActivity activity;
    public final PrivacyPolicyInfo result;

    public WelcomeViewPolicyClickListener(WelcomeActivity activity, PrivacyPolicyInfo result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        if (DynamiteUtils.hasActiveNetwork(activity)) {
            activity.openPrivacyPolicy(result);
        } else {
            activity.dismissUpdateDialog();
            // Any earlier update dialog is dismissed first so the field never drops a visible
            // dialog.
            activity.updateDialog = PrivacyPolicyHelper.createOkDialog(
                activity,
                2131820765,
                new WelcomeAgreeClickListener(activity, result)
            );
            // Skipped while finishing, since showing a dialog on a finishing activity can fail.
            if (!activity.isFinishing()) {
                activity.updateDialog.show();
            }
        }
    }
}
