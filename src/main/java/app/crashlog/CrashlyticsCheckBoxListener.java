package app.crashlog;

import android.util.Log;

import com.google.firebase.inject.Provider;

public final class CrashlyticsCheckBoxListener implements CheckBoxListener {
    // Registers nothing; only queries the Crashlytics debug log level.
    @Override
    public final void onCheckBoxAttached(Provider handler) {
        // Level 3 is Log.DEBUG, checked for the FirebaseCrashlytics tag.
        Log.isLoggable("FirebaseCrashlytics", 3);
    }
}
