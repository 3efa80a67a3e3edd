/*
 * Runnable that widens the touch target of an item's image button. It takes the button's hit
 * rectangle in its parent's coordinates, grows it by 40 pixels on each side and installs it as a
 * TouchDelegate on the holder's infoArea.
 */
package app.album;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.widget.ImageButton;

/**
 * ボタンの押下検知範囲を拡張
 */

public final class ExpandButtonTouchArea implements Runnable {
    public final ImageButton button;
    public final AlbumAdapter.ItemViewHolder holder;

    public  ExpandButtonTouchArea(final ImageButton button, final AlbumAdapter.ItemViewHolder holder) {
        this.button = button;
        this.holder = holder;
    }

    @Override
    public void run() {
        final Rect rect = new Rect();
        this.button.getHitRect(rect);
        final int expand = 40;
        rect.top -= expand;
        rect.left -= expand;
        rect.right += expand;
        rect.bottom += expand;
        this.holder.infoArea.setTouchDelegate(new TouchDelegate(rect, this.button));
    }
}
