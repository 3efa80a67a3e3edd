/*
 * Plain holder of eight floats for one frame's clip: ratios, clip size, output size and offset.
 * The copy constructor takes a field-by-field snapshot, so later writes to the source do not
 * change the copy. toString prints all eight values on one line for logging.
 */
package jp.co.draratro.imagingedgemobile.movie.distortion;

/**
 * The clipped area of the distortion-corrected image for one frame: filled by native
 * updateRenderingInfo and read by the correction shader.
 */
public class ClippedDistortionData {
    public float ratioX;
    public float ratioY;
    public float clipWidth;
    public float clipHeight;
    public float outputWidth;
    public float outputHeight;
    public float offsetX;
    public float offsetY;

    public ClippedDistortionData() {
    }

    /**
     * Copies all eight fields; other must not be null.
     */
    public ClippedDistortionData(ClippedDistortionData other) {
        this.ratioX = other.ratioX;
        this.ratioY = other.ratioY;
        this.clipWidth = other.clipWidth;
        this.clipHeight = other.clipHeight;
        this.outputWidth = other.outputWidth;
        this.outputHeight = other.outputHeight;
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
    }

    @Override
    public String toString() {
        return "ClippedDistortionData{ratio=" + ratioX + "," + ratioY + " clip=" + clipWidth + "x" + clipHeight
                + " output=" + outputWidth + "x" + outputHeight + " offset=" + offsetX + "," + offsetY + "}";
    }
}
