/*
 * Holds one mutable app-wide status integer, which starts at zero.
 */
package common;

/**
 * App-wide status value.
 */
public final class Constants {
    public static int status;
}
