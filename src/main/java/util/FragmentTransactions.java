/*
 * Static helpers of several kinds: three interchangeable ways to begin a fragment transaction,
 * concatenation through a caller's builder, the (0, 0, 0, 1) quaternion, and mapping between
 * rotation codes 1..4 and degrees 0..270. Most methods are aliases that forward to one worker, so
 * toDegrees, fromDegrees and isPortraitDegree carry all of the rotation logic.
 */
package util;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Small shared helpers: fragment transactions, strings, rotation codes and view points.
 * Rotation codes: 1 = 0 degrees, 2 = 90, 3 = 180, 4 = 270.
 */
public final class FragmentTransactions {
    private FragmentTransactions() {}

    /**
     * Only the first manager is used; the second parameter is ignored.
     */
    public static FragmentTransaction beginTransaction(FragmentManager fragmentManager, FragmentManager unused) {
        return fragmentManager.beginTransaction();
    }

    public static FragmentTransaction begin(FragmentManager fragmentManager, FragmentManager unused) {
        return fragmentManager.beginTransaction();
    }

    public static FragmentTransaction newTransaction(FragmentManager fragmentManager, FragmentManager unused) {
        return fragmentManager.beginTransaction();
    }

    /**
     * Appends to whatever the builder already holds, so text already in the builder appears in
     * front of the result.
     */
    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /** The view point quaternion (x, y, z, w) that looks straight ahead. */
    public static float[] identityQuaternion() {
        // A new array is built on every call, so callers may change it freely.
        return new float[]{0.0F, 0.0F, 0.0F, 1.0F};
    }

    public static float[] defaultViewPoint() {
        return identityQuaternion();
    }

    public static float[] resetViewPoint() {
        return identityQuaternion();
    }

    public static int normalizeDegree(int degree) {
        // Java's % keeps the sign of the dividend, so adding 360 and applying % again maps
        // negative input into 0..359. For example, -90 becomes 270 and 450 becomes 90.
        return ((degree % 360) + 360) % 360;
    }

    public static boolean isPortraitDegree(int degree) {
        return degree == 90 || degree == 270;
    }

    public static int toDegrees(int code) {
        switch (code) {
            case 2:
                return 90;
            case 3:
                return 180;
            case 4:
                return 270;
            default:
                // Unknown codes, including 0 and 1, fall back to 0 degrees.
                return 0;
        }
    }

    public static int fromDegrees(int degree) {
        // Normalizing first lets -90 map to code 4. Degrees that aren't a multiple of 90 fall
        // through to code 1.
        switch (normalizeDegree(degree)) {
            case 90:
                return 2;
            case 180:
                return 3;
            case 270:
                return 4;
            default:
                return 1;
        }
    }

    public static int convertOrientation(int degree) {
        return fromDegrees(degree);
    }

    public static int rotationDegrees(int code) {
        return toDegrees(code);
    }

    public static boolean isPortrait(int code) {
        // True only for codes 2 and 4.
        return isPortraitDegree(toDegrees(code));
    }

    public static boolean isRotated(int code) {
        return isPortrait(code);
    }

    /** Whether the rotation code turns the frame on its side. */
    public static boolean isSideways(int code) {
        return isPortrait(code);
    }

    public static boolean swapsWidthHeight(int code) {
        return isPortrait(code);
    }

    /** The rotation code as the degrees the shaders' orientation uniform takes. */
    public static float shaderOrientation(int code) {
        return toDegrees(code);
    }

    /** An edit action's type for its section code. */
    public static int actionType(int section) {
        return section;
    }

    /** The selection clause for operator 1, equality, the only one the queries use. */
    public static String equalityClause(int operator) {
        // The operator argument is ignored, so every call yields the same clause.
        return " = ?";
    }
}
