/*
 * Click listener that finishes the movie list activity, closing the screen and returning to
 * whatever started it.
 */
package app.movie.ui;

import android.view.View;

import jp.co.draratro.imagingedgemobile.movie.view.activity.MovieListActivity;

public final class MovieListCloseClickListener implements View.OnClickListener {
    public final MovieListActivity activity;

    public MovieListCloseClickListener(MovieListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
