/*
 * Runs the app's start-up screens end to end under Robolectric with a paused main looper, against
 * a local policy server started before each test and stopped after it. Each test seeds default
 * preferences and the DATA_SHARE preferences to steer start-up down one path, builds the splash,
 * welcome, policy or home activity, and checks the next started intent, dialog or stored value.
 * The await and next helpers let background fetches and posted work finish first. Web view
 * callbacks are driven by hand through the shadow's client, using the WebResourceRequest stubs
 * from request; await and request are package-visible and reused by the settings test.
 */
package jp.co.draratro.imagingedgemobile.movie.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.movie.core.ActivitySource;
import app.movie.core.OptInStatus;
import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PrivacyPolicyActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.SplashActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.TopScreenActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.WelcomeActivity;
import policyserver.PolicyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Start-up through the launcher activity, the welcome screen, the privacy-policy page and the home screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartupFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default preferences hold the EULA, policy-agreement and device-check state that start-up
     * reads and writes.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * A fresh server for each test, so tests share no server state.
     */
    private PolicyServer server;

    @Before
    public void startServer() throws Exception {
        server = new PolicyServer(1);
        // Set before any activity is built; the failed-fetch test overrides it afterwards with an
        // unreachable address.
        System.setProperty("policy.server.url", server.fetchUrlPattern());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper and waits for background work until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 rounds. Each round advances the paused looper by 100 ms of fake time and
        // sleeps 20 ms of real time so background threads can progress, which means it gives up
        // after about 4 s of real time and 20 s of looper time.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Reached only when the condition never held.
        fail();
    }

    private Intent next(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it polled, since a local captured by
        // a lambda must be effectively final.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the shadow's queue, so the assignment
        // keeps it for the return instead of polling twice.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A first share launch goes to the welcome screen and carries only the MP4 files on. */
    @Test
    public void firstRunGoesToWelcomeWithSharedMp4() throws Exception {
        Intent launch = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, SplashActivity.class);
        // The clip holds one MP4 and one text file; only the MP4 should be passed on.
        ClipData clip = ClipData.newRawUri("", Uri.parse("file:///sdcard/DCIM/C0001.MP4"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/DCIM/notes.txt")));
        launch.setClipData(clip);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent intent = next(splash);
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        // The multiple-item share is passed on as a single send action.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // Paths are the file uris without their scheme, and notes.txt is filtered out.
        assertEquals(Arrays.asList("/sdcard/DCIM/C0001.MP4"), intent.getStringArrayListExtra("extra_shared_file_path"));
        // A first start also writes paramGL.txt into the app's files directory.
        assertTrue(new java.io.File(app.getFilesDir(), "paramGL.txt").exists());
    }

    /** When the policy server cannot be reached and nothing was agreed before, start-up stops with the location message. */
    @Test
    public void failedFetchWithoutAgreementStops() throws Exception {
        // Points the fetch at loopback port 1, where nothing is expected to listen, so the fetch
        // fails; the %s keeps the same pattern shape as the server's.
        System.setProperty("policy.server.url", "http://127.0.0.1:1/%s");
        // Region and accepted EULA are set so start-up gets as far as the policy fetch; no agreed
        // policy version is stored.
        app.getSharedPreferences("DATA_SHARE", 0).edit().putString("SELECTED_REGION", "FR").commit();
        prefs.edit().putInt("EULA", 1).putString("eula_select_region", "FR").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waits for the latest dialog to carry the location message specifically, not for any
        // dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.err_cannot_verify_location)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** With the EULA accepted and the policy agreed for the region, the fetch leads to the home screen. */
    @Test
    public void laterRunGoesToTopScreen() throws Exception {
        app.getSharedPreferences("DATA_SHARE", 0).edit().putString("SELECTED_REGION", "FR").commit();
        // Agreed version 1 for FR matches what the server offers, so the fetch leaves nothing to
        // agree to and start-up goes on.
        prefs.edit().putInt("EULA", 1).putString("eula_select_region", "FR").putInt("agreed_new_pp_version", 1)
                .putString("pp_region_code", "FR").commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intent = next(splash);
        assertEquals(TopScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The home screen is told that it was opened from the splash.
        assertTrue(intent.getBooleanExtra("from_splash", false));
        // Start-up records Build.DISPLAY as the device build id.
        assertEquals(Build.DISPLAY, prefs.getString("device_build_id", null));
    }

    /** A share launch after a failed device check shows its message; Close ends the screen. */
    @Test
    public void shareLaunchWithFailedDeviceCheckStops() throws Exception {
        app.getSharedPreferences("DATA_SHARE", 0).edit().putString("SELECTED_REGION", "FR").commit();
        // spec_check 2 together with the current build id is the state this test uses for a failed
        // earlier check on the same build.
        prefs.edit().putInt("EULA", 1).putString("eula_select_region", "FR").putInt("spec_check", 2)
                .putString("device_build_id", Build.DISPLAY).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_SEND).setClass(app, SplashActivity.class)).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // MIDM_ALERT_MSG_COULDNOT_START and MIDM_TXT_ERROR_SPEC_ROOTDETECTION, joined by a
        // newline.
        assertEquals(app.getString(R.string.MIDM_ALERT_MSG_COULDNOT_START) + "\n" + app.getString(R.string.MIDM_TXT_ERROR_SPEC_ROOTDETECTION),
                shadowOf(dialog).getMessage().toString());
        // The positive button is the close action; after the idle the splash must be finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    /** The EULA link opens the picked region's text; accepting stores the region and EULA, fetches the policy and offers it; viewing opens the page. */
    @Test
    public void welcomeAcceptOpensPolicyPage() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The spinner's positions follow regionCodes, so DE's index there selects DE.
        welcome.regionSpinner.setSelection(welcome.regionCodes.indexOf("DE"));
        welcome.findViewById(R.id.link_to_eula).performClick();
        // The EULA link passes the spinner's current region, since nothing has been stored yet.
        assertEquals("DE", shadowOf(welcome).getNextStartedActivity().getStringExtra("EXTRA_REGION_CODE"));
        // Accept stores EULA 1 and the picked region straight away, as the next two asserts check
        // before any waiting; the policy fetch follows in the background.
        welcome.findViewById(R.id.accept_button).performClick();
        assertEquals(1, prefs.getInt("EULA", -1));
        assertEquals("DE", prefs.getString("eula_select_region", null));
        // updateDialog exists only after the fetch returns, so both the null check and the showing
        // check are needed.
        await(() -> welcome.updateDialog != null && welcome.updateDialog.isShowing());
        welcome.updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = next(welcome);
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());
        // The page url carries country=DE, and the intent names region group GP_1.
        assertTrue(intent.getStringExtra("URL").contains("country=DE"));
        assertEquals("GP_1", intent.getStringExtra("PP_REGIONGROUP"));
    }

    /** The consent callback on the policy page stores the agreement; the update flow checks the device and goes home. */
    @Test
    public void policyConsentIsStoredAndGoesHome() throws Exception {
        // DE is the region the consent must be stored under as pp_region_code.
        app.getSharedPreferences("DATA_SHARE", 0).edit().putString("SELECTED_REGION", "DE").commit();
        PrivacyPolicyActivity activity = policyPage();
        WebView webView = activity.findViewById(R.id.activity_privacy_policy_web_view);
        // A consent url whose optin parameter holds url-encoded JSON turning service improvement
        // on, plus a server_date parameter.
        Uri consent = Uri.parse("https://pp.example/clients/pp/pp_after_step.html?optin="
                + Uri.encode("{\"optin_service_improvement_develop\":true}") + "&server_date=20261215120000");
        // True means the page handles this url itself instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(consent)));
        // Version 1 and group GP_1 come from the extras that policyPage sets.
        assertEquals(1, prefs.getInt("agreed_new_pp_version", -1));
        assertEquals("GP_1", prefs.getString("pp_region_group", null));
        assertEquals("DE", prefs.getString("pp_region_code", null));
        assertTrue(OptInStatus.isServiceImprovementOptedIn());
        // The update flow then runs the device check, storing spec_check 1 on this host, and opens
        // the home screen.
        assertEquals(TopScreenActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals(1, prefs.getInt("spec_check", 0));
    }

    /** The policy page loads while one of its images fails: the page stays, with no network error; a failed page shows it. */
    @Test
    public void policyPageStaysWhenOnlyAnImageFails() throws Exception {
        PrivacyPolicyActivity activity = policyPage();
        WebView webView = activity.findViewById(R.id.activity_privacy_policy_web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A host lookup failure, used once for the image and once for the page.
        WebResourceError failed = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Callbacks are fed in the order a web view would make them: start, error, finish.
        client.onPageStarted(webView, "http://127.0.0.1/pp/", null);
        // The failing request is for an image and not the main frame, so it must not fail the
        // page.
        client.onReceivedError(webView, request(Uri.parse("http://127.0.0.1/pp/logo.png"), false), failed);
        client.onPageFinished(webView, "http://127.0.0.1/pp/");
        // No dialog at all after the page finishes with only the image failing.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // The same error for the main frame does fail the page; the network-error dialog appears
        // once the page finishes.
        client.onReceivedError(webView, request(Uri.parse("http://127.0.0.1/pp/"), true), failed);
        client.onPageFinished(webView, "http://127.0.0.1/pp/");
        assertEquals(app.getString(R.string.toast_error_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A share launch on the home screen goes on to the movie list with the paths; settings opens the settings screen. */
    @Test
    public void topScreenForwardsShareAndOpensSettings() throws Exception {
        // The media permission is granted up front so the share is passed on straight away.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO);
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, TopScreenActivity.class)
                .putStringArrayListExtra("extra_shared_file_path", new java.util.ArrayList<>(Arrays.asList("/sdcard/DCIM/C0001.MP4")));
        Activity top = Robolectric.buildActivity(TopScreenActivity.class, share).setup().get();
        // The movie list is started for a result and receives the shared paths unchanged.
        Intent movieList = shadowOf(top).getNextStartedActivityForResult().intent;
        assertEquals(jp.co.draratro.imagingedgemobile.movie.view.activity.MovieListActivity.class.getName(), movieList.getComponent().getClassName());
        assertEquals(Arrays.asList("/sdcard/DCIM/C0001.MP4"), movieList.getStringArrayListExtra("extra_shared_file_path"));
        // top_continue_edit stays hidden on this launch.
        assertEquals(View.GONE, top.findViewById(R.id.top_continue_edit).getVisibility());
        top.findViewById(R.id.top_settings).performClick();
        assertEquals("jp.co.draratro.imagingedgemobile.movie.view.activity.SettingActivity",
                shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    /** A share launch on the home screen whose media permission the user denies goes no further. */
    @Test
    public void topScreenShareWaitsWhenMediaPermissionIsDenied() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, TopScreenActivity.class)
                .putStringArrayListExtra("extra_shared_file_path", new java.util.ArrayList<>(Arrays.asList("/sdcard/DCIM/C0001.MP4")));
        Activity top = Robolectric.buildActivity(TopScreenActivity.class, share).setup().get();
        // With the media permission not granted, the home screen asks for permissions on creation;
        // the test answers for every one it asked.
        String[] asked = shadowOf(top).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            // Every asked permission is denied except INTERNET.
            answers[i] = android.Manifest.permission.INTERNET.equals(asked[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The answers are delivered by hand with request code 1.
        top.onRequestPermissionsResult(1, asked, answers);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every started intent; any intent other than a further permission request means
        // the share went on, which fails the test.
        for (Intent started; (started = shadowOf(top).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
    }

    /** The policy page as the update flow opens it: version 1 of region group GP_1. */
    private PrivacyPolicyActivity policyPage() {
        // The extras mimic the update flow: page url, server date, region group GP_1, policy
        // version 1 and the update source. Integer.valueOf picks the Serializable overload of
        // putExtra, so the version is stored as a serializable extra, not an int.
        Intent intent = new Intent(app, PrivacyPolicyActivity.class).putExtra("URL", "http://127.0.0.1/pp/")
                .putExtra("PP_INTENT_SERVER_DATE", "20261215120000").putExtra("PP_REGIONGROUP", "GP_1")
                .putExtra("PP_INTENT_PP_VERSION", Integer.valueOf(1))
                .putExtra("ACTIVITY_FROM", ActivitySource.ACTIVITY_FROM_UPDATE);
        return Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
    }

    static WebResourceRequest request(Uri uri) {
        // Main frame by default, as a navigation such as the consent url is.
        return request(uri, true);
    }

    static WebResourceRequest request(Uri uri, boolean mainFrame) {
        // A minimal stub: a GET with a user gesture, not a redirect, and no headers; only the url
        // and the main-frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
