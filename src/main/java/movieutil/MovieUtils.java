/*
 * Static predicates on mode codes. Pan and zoom both hold only for mode 1, so they always agree.
 * isPortrait defers to FragmentTransactions.
 */
package movieutil;

import util.FragmentTransactions;

/**
 * Which touch gestures a preview tracking mode takes: mode 1 (expand) pans and zooms, mode 2
 * (rotate) turns the frame in its plane.
 */
public final class MovieUtils {
    private MovieUtils() {
    }

    public static boolean isPortrait(int code) {
        return FragmentTransactions.isPortrait(code);
    }

    public static boolean isPanBehavior(int mode) {
        return mode == 1;
    }

    public static boolean isZoomBehavior(int mode) {
        return mode == 1;
    }

    public static boolean isPlanarRotationBehavior(int mode) {
        return mode == 2;
    }
}
