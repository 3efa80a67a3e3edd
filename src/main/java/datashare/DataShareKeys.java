/*
 * Maps provider column names to the key strings stored in the DATA_SHARE preferences; the map is
 * filled once when the class loads.
 */
package datashare;

import java.util.HashMap;
import java.util.Map;

/**
 * Provider column name to DATA_SHARE preference key, for the settings partner apps read and write.
 */
public final class DataShareKeys {
    public static final Map<String, String> KEY_MAP = new HashMap<>();

    static {
        KEY_MAP.put("selected_region", "SELECTED_REGION");
        KEY_MAP.put("last_update_time_for_selected_region", "LAST_UPDATE_TIME_FOR_SELECTED_REGION");
        KEY_MAP.put("saving_path", "SAVING_DESTINATION_PATH");
        KEY_MAP.put("ie_service_id", "IE_SERVICE_ID");
        KEY_MAP.put("show_rating_dialog", "SHOW_RATING_DIALOG");
    }

    /**
     * The DATA_SHARE key behind a removable setting.
     */
    public static String keyOf(app.settings.SettingKey key) {
        // IeServiceId gives "IE_SERVICE_ID" and SavingDestinationPath gives
        // "SAVING_DESTINATION_PATH"; every other key falls to "SHOW_RATING_DIALOG".
        switch (key) {
            case IeServiceId:
                return KEY_MAP.get("ie_service_id");
            case SavingDestinationPath:
                return KEY_MAP.get("saving_path");
            default:
                return KEY_MAP.get("show_rating_dialog");
        }
    }
}
