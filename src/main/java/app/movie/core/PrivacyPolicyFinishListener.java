/*
 * Dialog click handler that finishes the given privacy policy activity, whichever button of the
 * dialog it is attached to.
 */
package app.movie.core;

import android.app.Activity;
import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PrivacyPolicyActivity;

public final class PrivacyPolicyFinishListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public PrivacyPolicyFinishListener(PrivacyPolicyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        activity.finish();
    }
}
