/*
 * Runnable that widens the touch target of an item's toggle. It grows the toggle's hit rectangle
 * by 300 pixels on every side and installs it as a TouchDelegate on the holder's checkArea.
 */
package app.album;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.widget.ToggleButton;

/**
 * チェックボックスの押下検知範囲を拡張
 */
public final class ExpandToggleTouchArea implements Runnable {
    public final AlbumAdapter.ItemViewHolder holder;
    public final ToggleButton toggle;

    public  ExpandToggleTouchArea(final ToggleButton toggle, final AlbumAdapter.ItemViewHolder holder) {
        this.toggle = toggle;
        this.holder = holder;
    }

    @Override
    public void run() {
            final Rect rect = new Rect();
            this.toggle.getHitRect(rect);
            // Example: a hit rect from (10,10) to (58,58) becomes (-290,-290) to (358,358).
            final int expand = 300;
            rect.top -= expand;
            rect.left -= expand;
            rect.right += expand;
            rect.bottom += expand;
            this.holder.checkArea.setTouchDelegate(new TouchDelegate(rect, this.toggle));
    }
}
