/*
 * Holds a 4 by 4 column-major float matrix for GL use, reset with setIdentity and built up with
 * multiply; modelMatrix gives a fresh identity matrix on every call.
 */
package app.gl;

import android.opengl.Matrix;

/**
 * A 4 by 4 matrix state for a program's rot_virtual uniform: starts as identity, takes further
 * matrices by multiplication.
 */
public final class MatrixState {
    public float[] matrix = new float[16];

    public MatrixState(int kind) {
        setIdentity();
    }

    /** Sets the matrix to identity. */
    public void setIdentity() {
        Matrix.setIdentityM(this.matrix, 0);
    }

    /** Multiplies the matrix by m. */
    public void multiply(float[] m) {
        float[] result = new float[16];
        // The product is matrix × m, so m acts first on a vector; a new array is needed because
        // multiplyMM's result must not overlap its inputs, and arrays handed out earlier keep
        // their old values.
        Matrix.multiplyMM(result, 0, this.matrix, 0, m, 0);
        this.matrix = result;
    }

    /** The shared model matrix (identity). */
    public static float[] modelMatrix() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }
}
