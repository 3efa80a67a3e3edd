package app.gl;

import java.lang.reflect.Array;

public final class Matrices
{
	/**
	 * 16 floats each, the size of a 4 by 4 matrix.
	 */
	public static final float[] tempMatrix = new float[16];
	public static final float[] identityMatrix = new float[16];

	static
	{
		float[][] matrices = (float[][]) Array.newInstance(float.class, 10, 16);
	}
}
