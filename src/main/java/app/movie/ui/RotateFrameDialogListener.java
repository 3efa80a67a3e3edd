/*
 * On any button of the frame rotate dialog, stores the checkbox's checked state as a boolean in
 * the app's default SharedPreferences, whichever button was pressed.
 */
package app.movie.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import jp.co.draratro.imagingedgemobile.movie.view.activity.RotateActivity;

// フレーム回転説明ダイアログのボタン押下時に、チェックボックスの状態を保存するリスナー
public final class RotateFrameDialogListener implements DialogInterface.OnClickListener {

    public final RotateActivity activity;
    public final CheckBox checkBox;

    public RotateFrameDialogListener(RotateActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The application context keeps the preference lookup independent of the activity
        // instance.
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();

        // The key name says count, but the value stored is the checked flag, so readers of this
        // key must use getBoolean.
        preferences.putBoolean("frame_rotate_dialog_show_count", checkBox.isChecked());
        // apply updates memory at once and writes to disk in the background, so the click does not
        // block.
        preferences.apply();
    }
}
