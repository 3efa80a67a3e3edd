/*
 * Converts between one-based codes and zero-based ordinals by adding or subtracting one, and joins
 * a name to an extension.
 */
package util;

/**
 * Helpers for the int codes that stand for enum values (code = ordinal + 1), and for file names.
 */
public final class FileNameUtils {
    private FileNameUtils() {}

    /** The codes 1..count. */
    public static int[] values(int count) {
        // A count of 0 gives an empty array and a negative count throws
        // NegativeArraySizeException. For a count of 3 the result is {1, 2, 3}.
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    public static int ordinal(int code) {
        return code - 1;
    }

    public static int ordinalOf(int state) {
        return ordinal(state);
    }

    public static String appendExtension(String name, String extension) {
        // No separator is added, so the extension must carry its own dot if one is wanted.
        return name + extension;
    }
}
