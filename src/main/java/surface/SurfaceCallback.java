package surface;

/**
 * Marks the fragment that the preview view and its renderer report to.
 */
public interface SurfaceCallback {
}
