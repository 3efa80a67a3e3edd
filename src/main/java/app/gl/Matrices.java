/*
 * Holds shared static view and projection matrices, each 16 floats.
 */
package app.gl;

public final class Matrices
{
	public static final float[] viewMatrix = new float[16];
	public static final float[] projectionMatrix = new float[16];
}
