/*
 * Builds a non-cancelable "please wait" dialog from the progress-bar layout. The caller must
 * dismiss it, because the back key cannot. DialogCallback is the hook that CancelTaskListener
 * calls, through onYesClicked, when its dialog button is clicked.
 */
package app.movie.core;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.draratro.imagingedgemobile.movie.R;
import ui.BaseActivity;

public final class ProgressDialogFactory {
    public static AlertDialog createProgressDialog(BaseActivity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // just make progressdialog view.
        View view = inflater.inflate(R.layout.dialog_progressbar, null);
        ((TextView) view.findViewById(R.id.txt_dialog_progress)).setText(R.string.dialog_progressbar_str_pleasewait);
        // make progress dialog
        return new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setView(view)
                .create();
    }

    public interface DialogCallback {
        void onYesClicked();
    }
}
