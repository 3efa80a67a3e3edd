/*
 * MaterialShapeDrawable with a mutable state holder. onElevationChanged passes state.elevation to
 * setParentAbsoluteElevation, so state.elevation must be updated before it is called; the overlay
 * field is only stored here.
 */
package shape;

import com.google.android.material.shape.MaterialShapeDrawable;

import overlay.ElevationOverlay;

/**
 * A shape drawable that keeps its elevation overlay and the elevation summed over its view's
 * ancestors; a change of that sum is handed on as the parent's absolute elevation.
 */
public class ElevatedDrawable extends MaterialShapeDrawable {
    public final DrawableState state = new DrawableState();

    public void onElevationChanged() {
        setParentAbsoluteElevation(state.elevation);
    }

    public static final class DrawableState {
        public ElevationOverlay overlay;
        public float elevation;
    }
}
