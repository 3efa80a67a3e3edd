/*
 * Holds the tracking preview fragment for a PreviewSurfaceView tracking listener; it declares no
 * methods of its own.
 */
package app.album;

import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewSurfaceView;

/**
 * プレビュー面のリスナ
 */
public final class SurfaceCallbackAdapter implements PreviewSurfaceView.TrackingOperatingListener {
    public final TrackingPreviewFragment fragment;

    public  SurfaceCallbackAdapter(final TrackingPreviewFragment fragment) {
        this.fragment = fragment;
    }
}
