package app.album;

import android.view.ViewTreeObserver;

/**
 * Layout listener to refresh the thumbnail list once after the first layout.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ThumbnailAdapter adapter;

    public LayoutListener(ThumbnailAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onGlobalLayout() {
        // Every holder creation registers another listener, but they all share the adapter's
        // layoutDone, so the refresh runs only once per adapter.
        if (adapter.layoutDone) {
            return;
        }
        adapter.notifyDataSetChanged();
        adapter.layoutDone = true;
    }
}
