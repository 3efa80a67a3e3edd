/*
 * Dialog click listener that switches the movie list into selection mode, whichever dialog button
 * was pressed.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.MovieListActivity;

public final class MovieListDialogListener implements DialogInterface.OnClickListener {
    public final MovieListActivity activity;

    public MovieListDialogListener(MovieListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.onSelectionModeChanged(true);
    }
}
