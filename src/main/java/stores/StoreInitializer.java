/*
 * Holds a Context reference set by the constructor and does nothing else.
 */
package stores;

import android.content.Context;

/**
 * Built once at start-up; holds the application context.
 */
public final class StoreInitializer {
    public final Context context;

    public StoreInitializer(Context context) {
        this.context = context;
    }
}
