/*
 * Four constants that label where an activity start came from.
 */
package app.movie.core;

public enum ActivitySource {
    ACTIVITY_FROM_WELCOME,
    ACTIVITY_FROM_SETTING,
    ACTIVITY_FROM_UPDATE,
    ACTIVITY_FROM_OTHER,
}
