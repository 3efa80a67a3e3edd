/*
 * Covers the settings screen, its region-change flow and the privacy-policy page opened from
 * settings, with a paused main looper. The open helper saves a region before building
 * SettingActivity, because which entries exist depends on it. The click helper fires an entry's
 * listener directly and returns whatever activity that started. A region change goes through a
 * list dialog and then a warning dialog before the new region is stored and the app restarts from
 * the splash screen. The policy test starts a local PolicyServer and points the app at it through
 * a system property.
 */
package jp.co.draratro.imagingedgemobile.movie.startup;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.movie.core.ActivitySource;
import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.activity.EulaActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.HelpActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.OssLicenseActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PrivacyPolicyActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.SettingActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.SplashActivity;
import policyserver.PolicyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsTest {
    /**
     * Preference keys and expected strings are resolved against this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The region must be stored before the activity is built: the DE call in the first test shows
     * an entry vanishing for another region. The idle lets work posted during setup run before the
     * fragment in frame_setting is looked up.
     */
    private SettingActivity.SettingFragment open(String region) {
        ColloApplication.instance.settingsRepository.saveSelectedRegion(region);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingActivity.SettingFragment) activity.getFragmentManager().findFragmentById(R.id.frame_setting);
    }

    /**
     * Calls the entry's listener itself rather than clicking a view, so no list layout is needed.
     * The returned intent is consumed from the shadow's queue and is null if nothing was started.
     */
    private Intent click(SettingActivity.SettingFragment fragment, int key) {
        Preference preference = fragment.findPreference(app.getString(key));
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    /** Each entry opens its screen; the screen-reader entry stays for FR only and opens its page. */
    @Test
    public void entriesOpenTheirScreens() {
        SettingActivity.SettingFragment fragment = open("FR");
        // The version entry's summary must be the version name, the same 1.2.3 the device check
        // stores as app_version.
        assertEquals("1.2.3", fragment.findPreference(app.getString(R.string.preference_key_version)).getSummary());
        Intent legal = click(fragment, R.string.preference_key_legal);
        assertEquals(PrivacyPolicyActivity.class.getName(), legal.getComponent().getClassName());
        // The legal entry tags its launch as coming from settings; that source is what puts the
        // policy page in setting mode in the last test.
        assertEquals(ActivitySource.ACTIVITY_FROM_SETTING, legal.getSerializableExtra("ACTIVITY_FROM"));
        Intent eula = click(fragment, R.string.preference_key_eula);
        assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
        // The EULA screen is given the stored region, FR here, as its region code.
        assertEquals("FR", eula.getStringExtra("EXTRA_REGION_CODE"));
        assertEquals(OssLicenseActivity.class.getName(), click(fragment, R.string.preference_key_oss_license).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), click(fragment, R.string.preference_key_help).getComponent().getClassName());
        // The screen-reader entry opens a page through a view action rather than one of the app's
        // screens.
        assertEquals(Intent.ACTION_VIEW, click(fragment, R.string.preference_key_screen_reader).getAction());
        // This help entry is removed even for FR.
        assertNull(fragment.findPreference(app.getString(R.string.preference_key_xperia_help)));
        // Reopening with DE drops the screen-reader entry, which stays only for FR.
        assertNull(open("DE").findPreference(app.getString(R.string.preference_key_screen_reader)));
    }

    /** Picking another region warns; OK stores it and starts the app again from the splash screen. */
    @Test
    public void regionChangeIsStoredAndRestarts() {
        SettingActivity.SettingFragment fragment = open("FR");
        // The region entry's summary is the picker's display name for the stored code, not the
        // code itself.
        assertEquals(fragment.regionPicker.getRegionName("FR"),
                fragment.findPreference(app.getString(R.string.preference_key_region)).getSummary());
        click(fragment, R.string.preference_key_region);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists regions in the order of regionCodes, so DE's index there is the item to
        // tap.
        int de = java.util.Arrays.asList(fragment.regionPicker.regionCodes()).indexOf("DE");
        shadowOf(dialog).clickOnItem(de);
        // Confirming the pick stores nothing yet; once the looper runs, it raises the warning
        // dialog instead.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.other_region_warning_msg), shadowOf(warning).getMessage().toString());
        // Only OK on the warning stores DE and triggers the restart.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DE", ColloApplication.instance.settingsRepository.getSelectedRegion());
        Intent restart = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent clears the task, so the app starts again from the splash with no old
        // screens left behind.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** From settings, the policy is fetched in setting mode; with nothing new to agree to, the page is shown. */
    @Test
    public void policyFromSettingsShowsPage() throws Exception {
        // The server is built with the same 1 that the agreement below stores as
        // agreed_new_pp_version, so the fetch finds nothing new to agree to.
        PolicyServer server = new PolicyServer(1);
        // Set before the activity is built, so its fetch goes to this local server.
        System.setProperty("policy.server.url", server.fetchUrlPattern());
        ColloApplication.instance.settingsRepository.saveSelectedRegion("FR");
        // Agreed version 1 for region FR matches the stored region, so the page is shown rather
        // than a consent step.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("agreed_new_pp_version", 1).putString("pp_region_code", "FR").commit();
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                new Intent(app, PrivacyPolicyActivity.class).putExtra("ACTIVITY_FROM", ActivitySource.ACTIVITY_FROM_SETTING)).setup().get();
        WebView webView = activity.findViewById(R.id.activity_privacy_policy_web_view);
        // The fetch runs in the background; await advances the looper until the web view has
        // loaded some url, failing after its limit.
        StartupFlowTest.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The loaded page names the stored region as its country.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/pp/?country=FR"));
        server.stop();
    }
}
