/*
 * Lets other apps read and write the DATA_SHARE shared preferences. query returns one row holding
 * the stored value for each requested column, and update stores supplied values under the matching
 * preference keys. Both methods get the application context on each call and ask SignatureVerifier
 * about the calling package before touching data. They translate column names to preference keys
 * through DataShareKeys.KEY_MAP. insert, delete and getType do nothing.
 */
package jp.co.draratro.imagingedgemobile.movie;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import datashare.DataShareKeys;
import logging.Logger;
import app.settings.SignatureVerifier;

import java.util.Set;

public class ImagingEdgeAppsContentProvider extends ContentProvider {
    public static final SignatureVerifier partnerChecker = new SignatureVerifier();

    @Override
    public final Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final boolean onCreate() {
        // Does no setup; query and update fetch the context on each call and return early if it is
        // null.
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri == null) {
            Logger.info("uri == null");
            return null;
        }
        Logger.info("uri = " + uri.toString());

        String pkgName = getCallingPackage();
        Context context = getContext();
        if (context == null) {
            Logger.info("context == null");
            return null;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            Logger.info("appContext == null");
            return null;
        }

        // A caller that fails the check gets a SecurityException instead of an empty result.
        if (!SignatureVerifier.isTrustedPackage(appContext, pkgName)) {
            throw new SecurityException();
        }

        if (projection == null) {
            return null;
        }

        MatrixCursor matrixCursor = new MatrixCursor(projection);
        // A newly built cursor has no rows, so this branch always runs and the cursor ends up with
        // exactly one row.
        if (matrixCursor.getCount() == 0) {
            String[] result = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Columns missing from KEY_MAP, and mapped keys with no stored value, come back as
                // null. For example, projection {mapped, "unknown"} yields {stored value or null,
                // null}.
                if (DataShareKeys.KEY_MAP.containsKey(projection[i])) {
                    // The saving path is never returned
                    if (projection[i].equals("saving_path")) {
                        result[i] = null;
                    } else {
                        String sharedPreferencesKey = DataShareKeys.KEY_MAP.get(projection[i]);
                        result[i] = appContext.getSharedPreferences("DATA_SHARE", Context.MODE_PRIVATE).getString(sharedPreferencesKey, null);
                    }
                }
            }
            matrixCursor.addRow(result);
        }
        return matrixCursor;
    }

    @Override
    public final int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        uri.toString();

        // Null values mean nothing to write, and the caller is told no rows changed.
        if (contentValues == null) {
            return 0;
        }

        String pkgName = getCallingPackage();
        Context context = getContext();
        if (context == null) {
            Logger.error("context == null");
            return 0;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            Logger.error("appContext == null");
            return 0;
        }

        if (!SignatureVerifier.isTrustedPackage(appContext, pkgName)) {
            Logger.info("is not Partner.");
            throw new SecurityException();
        }

        // update SharedPreferences
        int result = 0;
        // Only keys present in KEY_MAP with a non-null value are written. For {mapped: "1",
        // otherMapped: null, unknown: "x"} exactly one preference changes and 1 is returned, so a
        // stored value cannot be cleared through this method.
        Set<String> keys = contentValues.keySet();
        for (String key : keys) {
            if (DataShareKeys.KEY_MAP.containsKey(key)) {
                if (contentValues.getAsString(key) != null) {
                    String sharedPreferencesKey = DataShareKeys.KEY_MAP.get(key);
                    String replace = contentValues.getAsString(key);
                    // Each key is committed separately with apply, which writes to disk
                    // asynchronously, so the returned count can come back before the data reaches
                    // storage.
                    appContext.getSharedPreferences("DATA_SHARE", Context.MODE_PRIVATE).edit().putString(sharedPreferencesKey, replace).apply();
                    result++;
                }
            }
        }

        Logger.info("update completed!");
        return result;
    }


}
