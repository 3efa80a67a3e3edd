/*
 * Four static names for one call: getPreferences, getDefaultPreferences and getSharedPreferences
 * all delegate to get. get returns PreferenceManager's default SharedPreferences for the context,
 * so all four read and write the same store.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app keeps all its settings in the default shared preferences; every accessor returns them.
 */
public final class PreferencesProvider {
    private PreferencesProvider() {}

    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPreferences(Context context) {
        return get(context);
    }

    public static SharedPreferences getDefaultPreferences(Context context) {
        return get(context);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return get(context);
    }
}
