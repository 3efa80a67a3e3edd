package app.movie.core;

import android.content.Context;
import android.os.Build;

public final class EditorConfig {

	public static final String TAG = "EditorConfig";

	/**
	 * Built once at class load, for example "Movie Edit add-on/1.2.3 ( Android 13 )".
	 */
	public static final String USER_AGENT =
			"Movie Edit add-on/" +
					"1.2.3" +
					" ( " +
					"Android " +
					Build.VERSION.RELEASE +
					" )";

	/**
	 * EULAで選択された地域文字列を返す.
	 *
	 * @return　EULAで選択された地域文字列
	 */
	public static String getEulaRegion(Context c) {
		// Returns "" when no region has been stored.
		return prefs.PreferencesProvider.get(c).getString("eula_select_region", "");
	}

	public interface Size {
		int getHeight();

		int getWidth();
	}

	/**
	 * Entries run 16:9, 5:4, 1:1, 4:5, 9:16 (1280/720, 800/640, 720/720, 640/800, 720/1280). This
	 * is the same order as AspectRatio codes 1 to 5.
	 */
	public enum StandardSize implements Size {
		size1280_720(1280, 720),
		size800_640(800, 640),
		size720_720(720, 720),
		size640_800(640, 800),
		size720_1280(720, 1280);

		public final int width;
		public final int height;

		StandardSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public int getWidth() {
			return width;
		}
	}

	/**
	 * Same ratio order as StandardSize at larger sizes: 1920/1080 is 16:9 and 1280/1024 is 5:4.
	 */
	public enum HighResSize implements Size {
		size1920_1080(1920, 1080),
		size1280_1024(1280, 1024),
		size1024_1024(1024, 1024),
		size1024_1280(1024, 1280),
		size1080_1920(1080, 1920);

		public final int width;
		public final int height;

		HighResSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public int getWidth() {
			return width;
		}
	}

	/**
	 * Enum class for editor tool.
	 */
	public enum EditTool {
		TRIM, CHANGE_SPEED, TRACK, PREVIEW, FRAME, ROTATE, EXPEND
	}

	public static final class SizeProvider {

		/**
		 * To get available sizes.
		 *
		 * @return Size[]
		 */
		public static Size[] getSizes(final int ratio) {
			// Only 0 gives HighResSize. Every other value, negatives included, gives
			// StandardSize. values() returns a fresh array on each call.
			if(0 == ratio) {
				return HighResSize.values();
			} else {
				return StandardSize.values();
			}
		}
	}

	/**
	 * Enum class for aspect ratio.
	 */
	public enum AspectRatio {

		/**
		 * 16:9 aspect.
		 */
		size16_9(1),
		/**
		 * 5:4 aspect.
		 */
		size5_4(2),
		/**
		 * 1:1 aspect.
		 */
		size1_1(3),
		/**
		 * 4:5 aspect.
		 */
		size4_5(4),
		/**
		 * 9:16 aspect.
		 */
		size9_16(5),
		/**
		 * 4:3 aspect.
		 */
		size4_3(6),
		/**
		 * 1:2 aspect.
		 */
		size1_2(7),
		/**
		 * 2:3 aspect.
		 */
		size2_3(8);

		public final int code;

		private AspectRatio(final int code) {
			this.code = code;
		}

		/**
		 * To get AspectRatio from code (integer)
		 *
		 * @param code to specify AspectRatio
		 * @return AspectRatio from code
		 */
		public static AspectRatio fromCode(int code) {
			// Only codes 1 to 5 map to themselves. Codes 6, 7 and 8, and unknown codes, fall back
			// to size1_1, so size4_3, size1_2 and size2_3 do not come back from their own code.
			switch (code) {
				case 1:
					return size16_9;
				case 2:
					return size5_4;
				case 3:
					return size1_1;
				case 4:
					return size4_5;
				case 5:
					return size9_16;
				default:;
			}
			return size1_1;
		}
	}
}
