/*
 * Shows the given bitmap in the fragment's overlay image and makes the overlay visible if needed.
 * A null bitmap clears the image and hides the overlay with GONE, so it takes no layout space.
 */
package app.album;

import android.graphics.Bitmap;
import android.view.View;

public final class ThumbnailUpdateRunnable implements Runnable {
    public final TrackingPreviewFragment fragment;
    public final Bitmap thumbnail;

    public  ThumbnailUpdateRunnable(final TrackingPreviewFragment fragment, final Bitmap thumbnail) {
        this.fragment = fragment;
        this.thumbnail = thumbnail;
    }

    @Override
    public void run() {
        if (null != thumbnail) {
            if (fragment.overlayImage.getVisibility() != View.VISIBLE) {
                fragment.overlayImage.setVisibility(View.VISIBLE);
            }
            fragment.overlayImage.setImageBitmap(thumbnail);
        } else {
            fragment.overlayImage.setImageBitmap(null);
            fragment.overlayImage.setVisibility(View.GONE);
        }

    }
}
