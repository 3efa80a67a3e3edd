/*
 * Makes header rows span the full grid width by asking the fragment's current adapter for each
 * position's view type.
 */
package app.album;

import androidx.recyclerview.widget.GridLayoutManager;

public final class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    /**
     * Holds the fragment and reads its adapter on each call, so it follows the adapter that
     * reloadAlbums installs.
     */
    public final MovieListFragment adapter;

    // Headers take the full row of three columns.
    @Override
    public final int getSpanSize(int position) {
        return this.adapter.adapter.getItemViewType(position) == 0 ? 3 : 1;
    }

    public HeaderSpanSizeLookup(MovieListFragment movieListFragment) {
        super();
        this.adapter = movieListFragment;
    }
}
