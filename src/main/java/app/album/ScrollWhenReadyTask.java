package app.album;

/**
 * Task to scroll thumbnail area and make the item at pos visible.
 * It waits until the thumbnail fragment view is ready.
 */
public final class ScrollWhenReadyTask implements Runnable {
    public final int position;
    public final ThumbnailFragment owner;

    public ScrollWhenReadyTask(ThumbnailFragment f, int pos) {
        owner = f;
        position = pos;
    }

    @Override
    public void run() {
        // Busy-waits with no sleep until view creation sets viewReady, so this must not run on the
        // thread that creates the view.
        while (true) {
            if (owner.viewReady) {
                break;
            }
        }
        owner.selectItem(position);
    }
}
