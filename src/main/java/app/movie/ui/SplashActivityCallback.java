/*
 * Drives the splash screen through the stages of the privacy policy fetch. On start it shows a
 * progress dialog. Failure and success both dismiss that dialog first, then open the top screen,
 * show an error dialog, show the agreement dialog or show a confirm dialog. All dialog state is
 * kept in the activity's fields, which this callback writes.
 */
package app.movie.ui;

import jp.co.draratro.imagingedgemobile.movie.common.EnumRegionGroup;
import jp.co.draratro.imagingedgemobile.movie.view.activity.SplashActivity;
import prefs.PreferencesProvider;
import app.dynamite.DynamiteUtils;
import app.movie.core.PrivacyPolicyHelper;
import app.movie.core.ProgressDialogFactory;
import app.movie.core.PrivacyPolicyInfo;

public final class SplashActivityCallback implements PrivacyPolicyHelper.PolicyListener {

    public final SplashActivity activity;

    public SplashActivityCallback(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFetchStarted() {
        // The dialog is stored even when it is not shown, so the later dismissProgressDialog calls
        // have it to act on.
        activity.progressDialog = ProgressDialogFactory.createProgressDialog(activity);
        // A finishing activity has its window going away, so the dialog is not shown then.
        if (!activity.isFinishing()) {
            activity.progressDialog.show();
        }
    }

    @Override
    public final void onFetchFailed() {
        activity.dismissProgressDialog();
        final String region = PreferencesProvider.get(activity).getString("pp_region_group", "");
        // Without fresh policy data only the saved region decides. The two error dialogs differ
        // only by whether a network is active.
        if (EnumRegionGroup.isAgreedMinimumVersion(region)) {
            // 情報が無いが同意済みの場合はそのまま起動する
            activity.openTopScreen();
        } else if (!DynamiteUtils.hasActiveNetwork(activity)) {
            // ネットワークが接続されていない場合
            activity.showErrorDialog(2131820766);
        } else {
            // ネットワークには繋がっている場合
            activity.showErrorDialog(2131820767);
        }
    }

    @Override
    public final void onFetchSucceeded(PrivacyPolicyInfo result) {
        activity.dismissProgressDialog();
        // When updateNeeded is false, no agreement step is shown.
        if (!result.updateNeeded) {
            // The region check below runs only when an update is needed.
            activity.openTopScreen();
        } else if (result.regionGroup != null && EnumRegionGroup.isAgreedMinimumVersion(result.regionGroup)) {
            // 同意済のバージョンの場合
            activity.showAgreementDialog(result);
        } else {
            // まだ同意済でないバージョンの場合
            activity.dismissLoadingDialog();
            // The earlier loading dialog is dismissed before the field is replaced, so it is not
            // left on screen without a reference. The confirm button goes through
            // SplashRetryDialogListener with this result.
            activity.loadingDialog = PrivacyPolicyHelper.createConfirmDialog(activity, new SplashRetryDialogListener(activity, result));
            if (!activity.isFinishing()) {
                activity.loadingDialog.show();
            }
        }
    }
}
