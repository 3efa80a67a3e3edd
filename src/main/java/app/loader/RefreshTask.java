/*
 * Runs on the UI thread and rebuilds the adapter's flat item list, with each header string
 * followed by its videos in the TreeMap's key order. It then hides the progress bar, shows the
 * empty view only when no album was found, and notifies the adapter.
 */
package app.loader;

import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.album.MovieListFragment;
import app.video.VideoItem;

/**
 * Puts loaded albums into the fragment's current adapter on the UI thread: each header followed
 * by its videos (the same objects albumsByName holds).
 */
public final class RefreshTask implements Runnable {
    public final MovieListFragment fragment;
    public final TreeMap<String, List<VideoItem>> albums;

    public RefreshTask(MovieListFragment fragment, TreeMap<String, List<VideoItem>> albums) {
        this.fragment = fragment;
        this.albums = albums;
    }

    @Override
    public void run() {
        // A detached fragment or one with no adapter drops the result, and albumsByName then keeps
        // its previous value.
        if (!fragment.isAdded() || fragment.adapter == null) {
            return;
        }
        fragment.albumsByName = albums;
        // The list is cleared first, so a reload replaces the earlier rows instead of adding to
        // them.
        fragment.adapter.items.clear();
        for (Map.Entry<String, List<VideoItem>> entry : albums.entrySet()) {
            fragment.adapter.items.add(entry.getKey());
            fragment.adapter.items.addAll(entry.getValue());
        }
        fragment.progressBar.setVisibility(View.INVISIBLE);
        fragment.emptyView.setVisibility(albums.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        // Notification comes last, after the list is complete, so the view redraws once with the
        // full set.
        fragment.adapter.notifyDataSetChanged();
    }
}
