/*
 * Serves as the handler called once a deferred Crashlytics provider becomes available; all it does
 * is the isLoggable check below.
 */
package app.crashlog;

import android.util.Log;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

public final class CrashlyticsDeferredHandler implements Deferred.DeferredHandler {
    // Registers nothing; only queries the Crashlytics debug log level.
    @Override
    public final void handle(Provider provider) {
        // Level 3 is Log.DEBUG, checked for the FirebaseCrashlytics tag.
        Log.isLoggable("FirebaseCrashlytics", Log.DEBUG);
    }
}
