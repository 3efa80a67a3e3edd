package callbacks;

import settings.SettingsCallback;

/**
 * This app's settings callback.
 */
public final class MovieSettingsCallback implements SettingsCallback {
}
