/*
 * Adds nothing to SharedDataSource; the constructor passes the context straight through.
 */
package stores;

import android.content.Context;

import app.source.SharedDataSource;

/**
 * The application's name for the shared-settings data source.
 */
public class AppDataStore extends SharedDataSource {
    public AppDataStore(Context context) {
        super(context);
    }
}
