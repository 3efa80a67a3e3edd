/*
 * Loads native-lib when the class initializes and exposes six static native methods from it: one
 * void initializer and five boolean queries.
 */
package jp.co.draratro.imagingedgemobile.movie.distortion;

public class NativeDistortionAccessor {

	// Load the 'native-lib' library
	static {
		System.loadLibrary("native-lib");
	}
	public static native void initDistortion();
	public static native boolean isNewBuiltIn();
	public static native boolean isBuiltInDistortionOfLensDist();
	public static native boolean isBuiltInDistortionOfFocalPlane();
	public static native boolean isBuiltInDis();
	public static native boolean isBuiltInDistortion();
}
