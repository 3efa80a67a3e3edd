/*
 * Dialog button handler that stores the check box's checked state, read at click time, as the
 * boolean "frame_dialog_show_count" in the default shared preferences.
 */
package app.movie.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import jp.co.draratro.imagingedgemobile.movie.view.activity.TrackingActivity;

public final class TrackingDialogClickListener implements DialogInterface.OnClickListener {
    public final TrackingActivity activity;
    public final CheckBox checkBox;

    public TrackingDialogClickListener(TrackingActivity activity, CheckBox checkBox) {
        super();
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        Context applicationContext = this.activity.getApplicationContext();
        // apply() writes the preference asynchronously, and the button index is ignored.
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putBoolean("frame_dialog_show_count", this.checkBox.isChecked()).apply();
    }
}
