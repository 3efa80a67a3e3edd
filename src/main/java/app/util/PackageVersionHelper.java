/*
 * Public and mutable; 0 asks getPackageInfo for no optional fields.
 */
package app.util;

/**
 * Flags for PackageManager.getPackageInfo when reading a partner's version.
 */
public final class PackageVersionHelper {
    public static int FLAGS = 0;
}
