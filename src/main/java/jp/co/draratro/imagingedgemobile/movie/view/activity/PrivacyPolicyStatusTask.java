/*
 * Runs AppCleaner.checkStatus for the privacy policy screen and stores the result in the activity.
 * Then, on the UI thread, it dismisses the loading dialog and branches on that result. Statuses 2
 * to 5 each show an error dialog with their own message. Any other value opens TopScreenActivity
 * with the launch's share action carried over and finishes this screen.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.content.Intent;

import jp.co.draratro.imagingedgemobile.movie.R;

import app.movie.core.AppCleaner;

/**
 * PrivacyPolicyActivityのステータス確認タスク
 */
public final class PrivacyPolicyStatusTask implements Runnable {

    public final PrivacyPolicyActivity activity;

    public PrivacyPolicyStatusTask(PrivacyPolicyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The result passes through the activity's checkResult field because the UI runnable below
        // reads it back from there.
        activity.checkResult = AppCleaner.checkStatus(activity.getApplicationContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ProgressDialogを消す
                activity.dismissLoadingDialog();

                // 戻り値による処理分岐
                int memoryStatus = activity.checkResult;
                if (memoryStatus == 2) {
                    activity.showErrorDialog(activity.getString(R.string.dialog_msg_cleaning));
                } else if (memoryStatus == 3) {
                    activity.showErrorDialog(activity.getString(R.string.dialog_msg_clear_error));
                } else if (memoryStatus == 4) {
                    activity.showErrorDialog(activity.getString(R.string.dialog_msg_clear_end));
                } else if (memoryStatus == 5) {
                    activity.showErrorDialog(activity.getString(R.string.dialog_msg_no_need_to_clear));
                } else {
                    // Reached for every status outside 2 to 5, including 0 and negative values.
                    Intent intent = new Intent(activity, TopScreenActivity.class);
                    activity.copyShareAction(intent);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        });
    }
}
