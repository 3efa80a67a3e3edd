/*
 * Dialog click listener that returns from the movie list to the top screen and closes the list.
 */
package app.movie.ui;

import android.content.DialogInterface;
import android.content.Intent;

import jp.co.draratro.imagingedgemobile.movie.view.activity.MovieListActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.TopScreenActivity;

public final class MovieListTopScreenDialogListener implements DialogInterface.OnClickListener {

    public final MovieListActivity activity;

    public MovieListTopScreenDialogListener(MovieListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent movieScreenIntent = new Intent(activity, TopScreenActivity.class);
        // setFlags replaces all flags; CLEAR_TOP reuses an existing top screen in the task and
        // finishes the activities above it.
        movieScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(movieScreenIntent);
        // Finishing here also covers the case where the list was not above an existing top screen.
        activity.finish();
    }
}
