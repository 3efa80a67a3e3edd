/*
 * One shared static raw list with no synchronisation; the list itself is never replaced, but its
 * contents can change.
 */
package measurement;

import java.util.ArrayList;
import java.util.List;

/**
 * The measurement flags known so far, in the order they were registered.
 */
public final class FlagRegistry {
    public static final List flags = new ArrayList();

    private FlagRegistry() {
    }
}
