/*
 * Holds a Context reference set by the constructor and does nothing else.
 */
package records;

import android.content.Context;

/**
 * Built once at start-up; holds the application context.
 */
public final class RecordStore {
    public final Context context;

    public RecordStore(Context context) {
        this.context = context;
    }
}
