package settings;

/**
 * Callback the settings repository hands to the data-share provider.
 */
public interface SettingsCallback {
}
