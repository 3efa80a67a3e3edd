package app.movie.core;

import android.os.Build;

public final class SdkVersion {

	/**
	 * Returns whether or not the current version of the SDK is equal or above the input version.
	 *
	 * @param version input version
	 * @return true if the current version of the SDK is same or newer
	 */
	public static boolean isSdkAtLeast(final int version) {
		// Inclusive: passing the device's own API level returns true.
		return Build.VERSION.SDK_INT >= version;
	}
}
