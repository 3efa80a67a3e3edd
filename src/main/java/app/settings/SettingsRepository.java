/*
 * Gathers app settings behind one object: localized country names, the saving path reported by a
 * companion app, and the selected region. The saving path is queried from a content provider only
 * when SignatureVerifier accepts the app's package. The last non-empty result is cached in the
 * "DATA_SHARE" preferences so it can stand in when a later query for the same app yields nothing.
 * The region is read from regionSettings and written to the same preferences file together with
 * its update time. getRegion and getCountryCode add defaults on top of the stored value.
 */
package app.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.datastore.DataStore;
import app.datastore.ServiceSettings;
import app.source.ProviderDataSource;
import app.source.SharedDataSource;
import app.util.CountryEntryComparator;
import app.util.LocaleHelper;
import app.util.PackageVersionHelper;
import records.RecordStore;
import settings.SettingsCallback;

public final class SettingsRepository {
    public Context context;
    public AppMode mode;
    public SettingsCallback callback;
    public final DataStore storage = new DataStore();
    public SharedDataSource preferences;
    public SharedDataSource cacheSettings;
    public SettingsStore settings;
    public ServiceSettings serviceSettings = new ServiceSettings();
    public SharedDataSource regionSettings;
    public LocaleHelper localeHelper = new LocaleHelper();
    public RecordStore recordStore;

    /**
     * Builds a code-to-name map of every country known to the available locales, named in the
     * first locale of the device's default list. Locales without a country, or whose name comes
     * out empty, are skipped. Several locales sharing one country, such as en_US and es_US,
     * collapse into a single entry keyed by that code.
     */
    public final LinkedHashMap<String, String> getCountryNames() {
        localeHelper.getClass();
        Locale[] allLocales = Locale.getAvailableLocales();
        LinkedHashMap allCountryNames = new LinkedHashMap();
        for (Locale allLocale : allLocales) {
            String countryCode = allLocale.getCountry();
            String countryName = new Locale("", allLocale.getCountry()).getDisplayCountry(LocaleList.getDefault().get(0));
            if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(countryName)) {
                allCountryNames.put(countryCode, countryName);
            }
        }
        LinkedHashMap sortedCountryNames = new LinkedHashMap();
        // A LinkedHashMap cannot be sorted in place, so its entries are copied to a list, sorted
        // by CountryEntryComparator, and reinserted into a new LinkedHashMap whose insertion order
        // keeps the sorted order.
        List list = new LinkedList(allCountryNames.entrySet());
        Collections.sort(list, new CountryEntryComparator());
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            sortedCountryNames.put(entry.getKey(), entry.getValue());
        }
        return sortedCountryNames;
    }


    /**
     * Returns the saving path for the given app, or null. The provider is queried only when the
     * package passes SignatureVerifier.isTrustedPackage. A null cursor, an absent column or an
     * empty result all leave the path null before the caching step.
     */
    public final String getSavingPath(AppMode app) {
        ProviderDataSource source = this.cacheSettings;
        source.getClass();
        Uri uri = app.getUri();
        String packageName = app.getPackageName();
        source.signatureVerifier.getClass();
        String path;
        if (SignatureVerifier.isTrustedPackage(source.context, packageName)) {
            Cursor cursor = source.query(uri, new String[]{"saving_path"});
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex("saving_path");
                // getColumnIndex returns -1 when the column is absent; the cursor is closed on
                // both branches. The path is read from the first row once moveToFirst reaches it.
                if (columnIndex >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(columnIndex);
                    cursor.close();
                } else {
                    cursor.close();
                    path = null;
                }
            } else {
                path = null;
            }
        } else {
            path = null;
        }
        Context appContext = this.context;
        int versionFlags = PackageVersionHelper.FLAGS;
        // -1 means the package could not be resolved. getPackageInfo throws for an unknown
        // package, the catch swallows the exception, and the caching block below is then skipped.
        long versionCode = -1L;
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older releases read the int versionCode
            // field.
            versionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Exception ignored) {
        }
        // Only for an installed app: remember the path, or fall back to the one last saved for the same app
        if (versionCode >= 0L) {
            if (!TextUtils.isEmpty(path)) {
                appContext.getSharedPreferences("DATA_SHARE", 0).edit().putString("LATEST_SAVING_PATH", path).apply();
                String latestApp = app.getPackageName();
                appContext.getSharedPreferences("DATA_SHARE", 0).edit().putString("LATEST_SAVING_PATH_APP", latestApp).apply();
            } else if (app.getPackageName().equals(appContext.getSharedPreferences("DATA_SHARE", 0).getString("LATEST_SAVING_PATH_APP", null))) {
                path = appContext.getSharedPreferences("DATA_SHARE", 0).getString("LATEST_SAVING_PATH", null);
            }
        }
        return path;
    }


    /**
     * Returns whatever regionSettings holds, which may be null; getRegion turns null into "".
     */
    public final String getSelectedRegion() {
        return regionSettings.getSelectedRegion();
    }

    /**
     * The selected region code, or "" when none is stored.
     */
    public final String getRegion() {
        String region = getSelectedRegion();
        return region == null ? "" : region;
    }

    /**
     * Gives the same value as getRegion, with no fallback to the device country.
     */
    public final String getRegionCode() {
        return getRegion();
    }

    /**
     * The selected region, or the device's country when none is stored.
     */
    public final String getCountryCode() {
        String region = getRegion();
        // Example: with nothing stored and a device locale of en_US, the result is "US".
        return TextUtils.isEmpty(region) ? Locale.getDefault().getCountry() : region;
    }

    public final void setSelectedRegion(String region) {
        saveSelectedRegion(region);
    }

    /**
     * Null or empty regions are ignored, so a stored region cannot be cleared through this method.
     * The region and the current time, as a decimal millisecond string, are written to
     * "DATA_SHARE" through two separate apply calls.
     */
    public final void saveSelectedRegion(String region) {
        if (!TextUtils.isEmpty(region)) {
            ProviderDataSource source = regionSettings;
            long now = System.currentTimeMillis();
            Context sourceContext = source.context;
            sourceContext.getSharedPreferences("DATA_SHARE", 0).edit().putString("SELECTED_REGION", region).apply();
            String updateTime = String.valueOf(now);
            sourceContext.getSharedPreferences("DATA_SHARE", 0).edit().putString("LAST_UPDATE_TIME_FOR_SELECTED_REGION", updateTime).apply();
        }
    }
}
