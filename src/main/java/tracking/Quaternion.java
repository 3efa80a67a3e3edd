/*
 * Holds four float components in public fields that start as (0, 0, 0, 1), and copies them to and
 * from arrays in x, y, z, w order.
 */
package tracking;

/**
 * A rotation as x, y, z, w; new instances are the identity.
 */
public final class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1.0f;

    public Quaternion() {
    }

    public Quaternion(float[] xyzw) {
        setFrom(xyzw);
    }

    public void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public void set(float[] xyzw) {
        setFrom(xyzw);
    }

    /**
     * Reads indices 0 to 3 only: a shorter array throws, and extra elements of a longer one are
     * ignored.
     */
    public void setFrom(float[] xyzw) {
        set(xyzw[0], xyzw[1], xyzw[2], xyzw[3]);
    }

    public float[] toArray() {
        return new float[] {x, y, z, w};
    }
}
