/*
 * A pair of public, mutable float fields, with no checks or derived values.
 */
package touch;

/**
 * A touch position or travel on the preview, in view coordinates.
 */
public final class TouchDelta {
    public float dx;
    public float dy;
}
