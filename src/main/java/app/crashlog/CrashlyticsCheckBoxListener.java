package app.crashlog;

import android.util.Log;

public final class CrashlyticsCheckBoxListener implements CheckBoxListener {
    // Registers nothing; only queries the Crashlytics debug log level.
    @Override
    public final void onCheckBoxAttached(CrashlogHandler handler) {
        // Level 3 is Log.DEBUG, checked for the FirebaseCrashlytics tag.
        Log.isLoggable("FirebaseCrashlytics", 3);
    }
}
