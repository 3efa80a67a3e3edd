/*
 * Static helpers for media values: clamping a number to a range, formatting milliseconds as mm:ss
 * or hh:mm:ss text, hashing a string to SHA-1 hex, mapping a rotation angle to an orientation
 * code, and ordering a width/height pair. The methods share no state and can be called in any
 * order.
 */
package app.movie.core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import androidx.core.util.Pair;

import logging.Logger;

public final class MediaUtils {

	public static Boolean enabled = true;

	static {
		new HashMap<>();
	}

	/**
	 * Checks min first and then max, so when min exceeds max the result is max; e.g. clamp(5, 10,
	 * 8) first becomes 10, then 8.
	 */
	public static <T extends Number & Comparable<T>> T clamp(T value, T min, T max) {
		T result = value;
		if (value.compareTo(min) < 0) {
			result = min;
		}
		if (max.compareTo(result) < 0) {
			result = max;
		}
		return result;
	}

	/**
	 * Truncates to whole seconds; e.g. 3725000 ms is 3725 s, giving 1 h, 2 min and 5 s, printed as
	 * 01:02:05. Hours of 10 or more are printed without padding.
	 */
	public static String formatDuration(int durationMs) {
		if (durationMs <= 0) return "00:00";
		int sec = durationMs / 1000 % 60;
		int minute = (durationMs / 1000) / 60 % 60;
		int hour = (durationMs / 1000) / 60 / 60;
		StringBuilder timeStringBuilder = new StringBuilder();

		if (hour != 0) {
			if (hour < 10) {
				if (hour == 1 && minute == 0 && sec == 0) {
					//「1:00:00」となる場合のみ「60:00」とする
					minute = 60;
				} else {
					timeStringBuilder.append("0" + hour + ":");
				}
			} else {
				timeStringBuilder.append(hour + ":");
			}
		}

		if (minute < 10) {
			timeStringBuilder.append("0" + minute);
		} else {
			timeStringBuilder.append(minute);
		}

		timeStringBuilder.append(":");
		if (sec < 10) {
			timeStringBuilder.append("0" + sec);
		} else {
			timeStringBuilder.append(sec);
		}

		return timeStringBuilder.toString();
	}
	/**
	 * Same rules as formatDuration but with long arithmetic, so durations beyond the int range
	 * (about 24.8 days) are accepted.
	 */
	public static String formatDurationLong(long durationMs) {
		if (durationMs <= 0) return "00:00";
		long sec = durationMs / 1000 % 60;
		long minute = (durationMs / 1000) / 60 % 60;
		long hour = (durationMs / 1000) / 60 / 60;
		StringBuilder timeStringBuilder = new StringBuilder();

		if (hour != 0) {
			if (hour < 10) {
				if (hour == 1 && minute == 0 && sec == 0) {
					//「1:00:00」となる場合のみ「60:00」とする
					minute = 60;
				} else {
					timeStringBuilder.append("0" + hour + ":");
				}
			} else {
				timeStringBuilder.append(hour + ":");
			}
		}

		if (minute < 10) {
			timeStringBuilder.append("0" + minute);
		} else {
			timeStringBuilder.append(minute);
		}

		timeStringBuilder.append(":");
		if (sec < 10) {
			timeStringBuilder.append("0" + sec);
		} else {
			timeStringBuilder.append(sec);
		}

		return timeStringBuilder.toString();
	}

	/**
	 * Returns an empty string for null input or when the algorithm or charset is missing;
	 * otherwise each digest byte becomes two lowercase hex digits, 40 characters in all.
	 */
	public static String sha1Hex(String value) {
		StringBuilder sb = new StringBuilder();
		try {
			if (value != null) {
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				digest.update(value.getBytes("UTF-8"));
				for (byte b : digest.digest()) {
					sb.append(String.format("%02x", b));
				}
			}
		} catch (NoSuchAlgorithmException e) {
			Logger.log("NoSuchAlgorithmException detected.");
		} catch (UnsupportedEncodingException e) {
			Logger.log("UnsupportedEncodingException detected.");
		}

		return sb.toString();
	}


	/**
	 * Rounds the angle, then takes a remainder that keeps its sign, so 450 gives 90 and code 2,
	 * and -90 gives code 4. Angles that are not multiples of 90, such as 45, keep code 1.
	 */
	public static int exifOrientation(float orientation) {
		int expectedOrientation = 1;
		int normalizedDegree = Math.round(orientation) % 360;

		switch (normalizedDegree) {
			case 0:
				break;
			case 180:
			case -180:
				expectedOrientation = 3;
				break;
			case -270:
			case 90:
				expectedOrientation = 2;
				break;
			case -90:
			case 270:
				expectedOrientation = 4;
				break;
		}
		return expectedOrientation;
	}

	/**
	 * Pairクラス順序入れ替え.
	 */
	public static Pair<Integer, Integer> orderedPair(Integer width, Integer height,
			boolean isRotate) {
		// Swaps the values when isRotate is true, so (1920, 1080, true) gives (1080, 1920).
		Integer key;
		Integer value;
		if (!isRotate) {
			key = width;
			value = height;
		} else {
			key = height;
			value = width;
		}
		return new Pair<>(key, value);
	}
}
