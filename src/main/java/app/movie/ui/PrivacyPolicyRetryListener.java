package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PrivacyPolicyActivity;
import media.ExifData;

/**
 * Shows the retry dialog again with the same ExifData, so no new fetch happens.
 */
public final class PrivacyPolicyRetryListener implements DialogInterface.OnClickListener {

    public final PrivacyPolicyActivity activity;
    public final ExifData result;

    public PrivacyPolicyRetryListener(PrivacyPolicyActivity activity, ExifData result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showAgreementDialog(result);
    }
}
