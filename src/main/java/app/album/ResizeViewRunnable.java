/*
 * Runnable that sets the preview view's layout size to the given point, with x as the width and y
 * as the height in pixels. It hides the view while the new params are applied and shows it again
 * afterwards.
 */
package app.album;

import android.graphics.Point;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class ResizeViewRunnable implements Runnable {
    public final TrackingPreviewFragment fragment;
    public final Point size;

    public ResizeViewRunnable(final TrackingPreviewFragment fragment, final Point size) {
        this.fragment = fragment;
        this.size = size;
    }

    @Override
    public void run() {
        fragment.previewView.setVisibility(View.INVISIBLE);
        final ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) fragment.previewView.getLayoutParams();
        lp.width = this.size.x;
        lp.height = this.size.y;
        fragment.previewView.setLayoutParams(lp);
        fragment.previewView.setVisibility(View.VISIBLE);
    }
}
