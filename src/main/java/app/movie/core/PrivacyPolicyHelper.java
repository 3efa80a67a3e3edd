/*
 * Starts the privacy-policy fetch and builds the non-cancelable dialogs of the agreement flow.
 * startPrivacyPolicyFetch reads the country code and the stored agreement state from preferences
 * and encodes them as query parameters. It then wraps the caller's listener in a ListenerCallback
 * and runs a PolicyFetchTask on that URL, so the listener's three methods fire as that task
 * progresses. The dialog builders only assemble AlertDialogs and leave button handling to the
 * listeners passed in.
 */
package app.movie.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import java.util.Locale;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.R;
import prefs.PreferencesProvider;
import ui.BaseActivity;

public final class PrivacyPolicyHelper {
    public static void startPrivacyPolicyFetch(PolicyListener listener, Boolean isSettingMode) {
        PolicyFetchTask task = new PolicyFetchTask(new ListenerCallback(listener));
        final String country = ColloApplication.instance.settingsRepository.getCountryCode();
        // -1 is the stored-value default and means no agreement has been saved, so last_version is
        // omitted below.
        Integer last_version = PreferencesProvider.getPreferences(ColloApplication.instance).getInt("agreed_new_pp_version", -1);
        String last_agree_country = PreferencesProvider.getPreferences(ColloApplication.instance).getString("pp_region_code", "");
        String last_optin = PreferencesProvider.getPreferences(ColloApplication.instance).getString("last_optin", "");

        // The system property "policy.server.url" points the fetch at another server of the same form.
        String url = System.getProperty("policy.server.url", "https://ws.api.example/api/v1/terms/apps/%s/privacy_policy");
        // The %s in the template receives the application identifier before the query parameters
        // are appended.
        Uri.Builder builder = Uri.parse(String.format(url, "YOUR_APP_ID")).buildUpon();
        builder.appendQueryParameter("country", country);
        // The default locale is sent as a BCP 47 tag, for example "en-US".
        builder.appendQueryParameter("lang", Locale.getDefault().toLanguageTag());
        builder.appendQueryParameter("is_setting_mode", isSettingMode.toString());
        // For example, a stored version of 3 adds "last_version=3", while the -1 default adds
        // nothing.
        if (last_version != -1) {
            builder.appendQueryParameter("last_version", last_version.toString());
        }
        if (last_agree_country != null && !last_agree_country.equals("")) {
            builder.appendQueryParameter("last_agree_country", last_agree_country);
        }
        if (last_optin != null && !last_optin.equals("")) {
            builder.appendQueryParameter("last_optin", last_optin);
        }
        // AsyncTask.execute runs the task on the shared serial executor, so it waits behind any
        // other queued AsyncTask.
        task.execute(builder.toString());
    }

    /**
     * Because it cannot be cancelled, the back key and outside touches do not close the dialog;
     * only the OK button, through the given listener, can.
     */
    public static AlertDialog createOkDialog(Activity activity, int messageId, DialogInterface.OnClickListener listener) {
        String ok = activity.getResources().getString(android.R.string.ok);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(messageId)
                .setPositiveButton(ok, listener)
                .setCancelable(false);
        return builder.create();
    }

    /**
     * Each button label joins two string resources, the action and the policy name, with nothing
     * between them.
     */
    public static AlertDialog createAgreeDisagreeDialog(Activity activity, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.dialog_str_pp_agreement)
                .setPositiveButton(activity.getResources().getString(R.string.dialog_str_pp_view)
                        + activity.getResources().getString(R.string.dialog_str_pp_privacy_policy), positiveListener)
                .setNegativeButton(activity.getResources().getString(R.string.dialog_str_pp_reject)
                        + activity.getResources().getString(R.string.dialog_str_pp_privacy_policy), negativeListener)
                .setCancelable(false);
        return builder.create();
    }

    /**
     * A single-button form of the agreement dialog, with no option to reject.
     */
    public static AlertDialog createConfirmDialog(BaseActivity activity, DialogInterface.OnClickListener positiveListener) {
        String ok = activity.getResources().getString(R.string.dialog_str_pp_view)
                + activity.getResources().getString(R.string.dialog_str_pp_privacy_policy);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.dialog_str_pp_agreement)
                .setPositiveButton(ok, positiveListener)
                .setCancelable(false);
        return builder.create();
    }

    // Carries the listener of a running fetch to PolicyFetchTask
    public static final class ListenerCallback implements PolicyFetchTask.FetchCallback {
        public final PolicyListener listener;

        public ListenerCallback(PolicyListener listener) {
            this.listener = listener;
        }
    }

    /**
     * All three methods are called on the UI thread: start from onPreExecute, and then exactly one
     * of the others from onPostExecute.
     */
    public interface PolicyListener {
        void onFetchStarted();

        void onFetchFailed();

        void onFetchSucceeded(PrivacyPolicyInfo data);
    }
}
