/*
 * Runs the same status check as the privacy policy task, but for the welcome screen. The result of
 * AppCleaner.checkStatus is stored in checkResult, and then the progress dialog is dismissed on
 * the UI thread. Statuses 2 to 5 show a message through showErrorMessage, whose OK button finishes
 * the activity. Any other value opens TopScreenActivity with the share action copied and finishes
 * this screen.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.content.Intent;

import jp.co.draratro.imagingedgemobile.movie.R;

import app.movie.core.AppCleaner;

/**
 * WelcomeActivityのステータス確認タスク
 */
public final class WelcomeStatusTask implements Runnable {

    public final WelcomeActivity activity;

    public WelcomeStatusTask(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.checkResult = AppCleaner.checkStatus(activity.getApplicationContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ProgressDialogを消す
                activity.dismissProgressDialog();

                // 戻り値による処理分岐
                int memoryStatus = activity.checkResult;
                // Each status from 2 to 5 picks a different message string, which showErrorMessage
                // places under msg_fail_to_update.
                if (memoryStatus == 2) {
                    activity.showErrorMessage(activity.getString(R.string.dialog_msg_cleaning));
                } else if (memoryStatus == 3) {
                    activity.showErrorMessage(activity.getString(R.string.dialog_msg_clear_error));
                } else if (memoryStatus == 4) {
                    activity.showErrorMessage(activity.getString(R.string.dialog_msg_clear_end));
                } else if (memoryStatus == 5) {
                    activity.showErrorMessage(activity.getString(R.string.dialog_msg_no_need_to_clear));
                } else {
                    Intent intent = new Intent(activity, TopScreenActivity.class);
                    activity.copyShareAction(intent);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        });
    }
}
