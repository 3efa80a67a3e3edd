/*
 * Keys identifying single settings, as passed to SettingsStore.removeSetting.
 */
package app.settings;

public enum SettingKey {
    IeServiceId,
    SavingDestinationPath,
    ShowRatingDialog,
}
