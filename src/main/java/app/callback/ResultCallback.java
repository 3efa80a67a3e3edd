/*
 * Bridges the album loader to the album list. onResult runs on whatever thread the loader uses,
 * wraps the albums in a RefreshTask and posts it through the fragment's handler.
 */
package app.callback;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.TreeMap;

import app.album.MovieListFragment;
import app.loader.RefreshTask;
import app.video.VideoItem;

/**
 * Receives the loader's albums on the loader thread and posts them to the target fragment's UI
 * thread.
 */
public final class ResultCallback {
    public final int kind;
    public final Object target;

    public ResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void onResult(TreeMap<String, List<VideoItem>> albums) {
        // The target must be a MovieListFragment, or this cast throws.
        MovieListFragment fragment = (MovieListFragment) target;
        // The handler is created lazily on the main looper, so the posted task always runs on the
        // UI thread.
        if (fragment.handler == null) {
            fragment.handler = new Handler(Looper.getMainLooper());
        }
        fragment.refreshTask = new RefreshTask(fragment, albums);
        fragment.handler.post(fragment.refreshTask);
    }
}
