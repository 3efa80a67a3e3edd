/*
 * Reports the service-improvement opt-in stored as JSON in the "last_optin" preference.
 */
package app.movie.core;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import logging.Logger;
import prefs.PreferencesProvider;

import org.json.JSONException;
import org.json.JSONObject;

public final class OptInStatus {

    /**
     * Returns the stored flag only when the key is present and not null. A missing key, a JSON
     * null or unparsable text yields false, and a parse failure is also logged.
     */
    public static boolean isServiceImprovementOptedIn() {
        try {
            ColloApplication app = ColloApplication.instance;
            JSONObject json = new JSONObject(PreferencesProvider.getPreferences(app).getString("last_optin", ""));
            if (!json.isNull("optin_service_improvement_develop")) {
                return json.getBoolean("optin_service_improvement_develop");
            }
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
        return false;
    }

}
