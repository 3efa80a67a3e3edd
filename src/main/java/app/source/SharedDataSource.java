/*
 * Adds nothing to ProviderDataSource; it only passes the context to the superclass.
 */
package app.source;

import android.content.Context;

/**
 * The settings repository's name for a ProviderDataSource.
 */
public class SharedDataSource extends ProviderDataSource {
    public SharedDataSource(Context context) {
        super(context);
    }
}
