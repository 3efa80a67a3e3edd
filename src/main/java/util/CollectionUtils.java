/*
 * Emptiness checks in which null counts as empty, plus unboxing of an Integer list into an int
 * array.
 */
package util;

import java.util.Collection;
import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {}

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return isEmpty(collection);
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            // A null element throws NullPointerException when it is unboxed.
            result[i] = list.get(i);
        }
        return result;
    }
}
