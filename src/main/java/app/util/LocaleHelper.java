package app.util;

/**
 * Locale helper of the repository; no members are used.
 */
public final class LocaleHelper {
}
