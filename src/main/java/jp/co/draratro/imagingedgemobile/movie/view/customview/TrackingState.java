/*
 * Keeps the previous two-finger sample, the angle in radians and the finger spread, which
 * PreviewSurfaceView's touch handler compares each move against; zero spread means no sample yet.
 */
package jp.co.draratro.imagingedgemobile.movie.view.customview;

/**
 * Holds the two-finger state used to detect rotation.
 */
public final class TrackingState {

    public final TrackingStateListener listener;
    public float prevAngle;
    public float prevDistanceX = 0.0f;
    public float prevDistanceY = 0.0f;

    public TrackingState(PreviewSurfaceView.ViewTrackingStateListener listener) {
        this.listener = listener;
    }

    public interface TrackingStateListener {
    }
}
