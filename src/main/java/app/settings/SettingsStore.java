/*
 * Gives access to the backing DataStore and removes one setting by its SettingKey.
 */
package app.settings;

import app.datastore.DataStore;

public interface SettingsStore {
    DataStore getDataStore();

    void removeSetting(SettingKey key);
}
