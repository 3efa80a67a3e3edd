/*
 * Dialog click listener that resets the edit data and then opens MovieListActivity as a send
 * action, carrying the shared file paths from the intent given at construction.
 */
package app.movie.ui;

import android.content.DialogInterface;
import android.content.Intent;

import jp.co.draratro.imagingedgemobile.movie.view.activity.MovieListActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.TopScreenActivity;
import edit.data.EditData;

public final class TopScreenShareDialogListener implements DialogInterface.OnClickListener {

    public final TopScreenActivity activity;
    public final Intent intent;

    public TopScreenShareDialogListener(TopScreenActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // Runs before the list screen starts, so the list opens only after the reset has been
        // done.
        EditData.reset(activity.getApplicationContext());

        Intent movieListIntent = new Intent(activity, MovieListActivity.class);

        // ACTION_SEND marks the launch as coming from a share.
        movieListIntent.setAction(Intent.ACTION_SEND);

        // 元のIntentの共有ファイルパスをそのまま渡す
        movieListIntent.putStringArrayListExtra(
                "extra_shared_file_path",
                this.intent.getStringArrayListExtra("extra_shared_file_path"));
        // If the original intent had no path list, null is passed on. The result returns under
        // request code 0.
        activity.startActivityForResult(movieListIntent, 0);
    }
}
