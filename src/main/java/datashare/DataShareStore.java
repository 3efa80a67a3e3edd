/*
 * Exposes a per-instance DataStore and removes single settings from the DATA_SHARE shared
 * preferences, mapping each SettingKey to its stored name through DataShareKeys.
 */
package datashare;

import android.content.Context;

import app.datastore.DataStore;
import app.settings.SettingKey;
import app.settings.SettingsStore;

/**
 * The DATA_SHARE preferences as a settings store.
 */
public final class DataShareStore implements SettingsStore {
    public final Context context;
    private final DataStore dataStore = new DataStore();

    public DataShareStore(Context context) {
        this.context = context;
    }

    @Override
    public DataStore getDataStore() {
        return dataStore;
    }

    @Override
    public void removeSetting(SettingKey key) {
        // Mode 0 is private; apply commits in memory at once and writes to disk asynchronously.
        context.getSharedPreferences("DATA_SHARE", 0).edit().remove(DataShareKeys.keyOf(key)).apply();
    }
}
