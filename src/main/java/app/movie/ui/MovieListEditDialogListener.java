/*
 * Dialog click listener that opens PreviewActivity from the movie list, flagging through an extra
 * that an edit file already exists.
 */
package app.movie.ui;

import android.content.DialogInterface;
import android.content.Intent;

import jp.co.draratro.imagingedgemobile.movie.view.activity.MovieListActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;

public final class MovieListEditDialogListener implements DialogInterface.OnClickListener {

    public final MovieListActivity activity;

    public MovieListEditDialogListener(MovieListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent playbackIntent = new Intent(activity, PreviewActivity.class);

        // The boolean extra "edit_file_exist" is set to true for the preview screen to read.
        playbackIntent.putExtra("edit_file_exist", true);
        // Started for a result under request code 0, so the outcome comes back to the list
        // activity's onActivityResult.
        activity.startActivityForResult(playbackIntent, 0);
    }
}
