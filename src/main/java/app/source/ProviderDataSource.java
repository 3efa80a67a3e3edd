/*
 * Wraps two reads of shared settings: a content-resolver query that turns any exception into null,
 * and a lookup in this app's own preferences.
 */
package app.source;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.settings.SignatureVerifier;

/**
 * Reads shared settings: the DATA_SHARE preferences of this app and the providers of the partner
 * apps.
 */
public class ProviderDataSource {
    public final Context context;
    public final SignatureVerifier signatureVerifier = new SignatureVerifier();

    public ProviderDataSource(Context context) {
        this.context = context;
    }

    /**
     * Any failure, such as a missing provider or a refused caller, gives null.
     */
    public Cursor query(Uri uri, String[] projection) {
        try {
            // A non-null cursor belongs to the caller, who must close it. ContentResolver.query
            // can also return null by itself, so callers check for null in both cases.
            return context.getContentResolver().query(uri, projection, null, null, null);
        } catch (Exception e) {
            return null;
        }
    }

    public String getSelectedRegion() {
        // Mode 0 is MODE_PRIVATE; a missing key gives null.
        return context.getSharedPreferences("DATA_SHARE", 0).getString("SELECTED_REGION", null);
    }
}
