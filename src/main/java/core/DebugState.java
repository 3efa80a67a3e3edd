/*
 * Holds one global flag, which stays false until startup code sets it.
 */
package core;

/**
 * Whether the running build is debuggable, set when the application starts.
 */
public final class DebugState {
    public static boolean isDebuggable;
}
