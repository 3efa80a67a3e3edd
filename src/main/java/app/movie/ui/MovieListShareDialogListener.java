/*
 * Dialog click listener that resets the edit data and then opens PreviewActivity in edit mode with
 * the shared file paths taken from the intent given at construction.
 */
package app.movie.ui;

import android.content.DialogInterface;
import android.content.Intent;

import jp.co.draratro.imagingedgemobile.movie.view.activity.MovieListActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;
import edit.data.EditData;

public final class MovieListShareDialogListener implements DialogInterface.OnClickListener {

    public final MovieListActivity activity;
    public final Intent intent;

    public MovieListShareDialogListener(MovieListActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // Runs before the preview is started, so the preview opens only after the reset has been
        // done.
        EditData.reset(activity.getApplicationContext());

        Intent playbackIntent = new Intent(activity, PreviewActivity.class);

        // ACTION_EDIT marks this launch as an edit of shared files.
        playbackIntent.setAction(Intent.ACTION_EDIT);

        // 元のIntentの共有ファイルパスをそのまま渡す
        playbackIntent.putStringArrayListExtra(
                "extra_shared_file_path",
                this.intent.getStringArrayListExtra("extra_shared_file_path"));
        // If the original intent had no path list, getStringArrayListExtra returned null and null
        // is passed on. The result returns under request code 0.
        activity.startActivityForResult(playbackIntent, 0);
    }
}
