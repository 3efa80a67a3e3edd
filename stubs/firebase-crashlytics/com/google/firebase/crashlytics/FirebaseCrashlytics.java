/*
 * Stand-in for Firebase Crashlytics, which is not served from a package registry. It carries only
 * the members the app calls: the collection switch, the user id, and the check for unsent reports.
 * No crash is ever recorded here, so no report is waiting; turning collection off drops any.
 */
package com.google.firebase.crashlytics;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled;
    private String userId;
    private final List<String> unsentReports = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        if (!enabled) {
            unsentReports.clear();
        }
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    /**
     * A finished task whose result tells whether reports are waiting.
     */
    public synchronized Task<Boolean> checkForUnsentReports() {
        return Tasks.forResult(!unsentReports.isEmpty());
    }
}
