/*
 * Shows the privacy policy in a WebView and records the user's agreement when the page navigates
 * to its after-step address. When opened from settings, onCreate starts a policy fetch with a
 * dialog callback, or shows a network error dialog if the device is offline. From any other
 * source, it loads the URL from the intent directly through setupWebView. PolicyWebViewClient
 * intercepts the after-step URL, stores the opt-in answer and the agreement details in
 * preferences, and sets Crashlytics collection to match. It then opens TopScreenActivity, posts
 * PrivacyPolicyStatusTask to the checkFinish background thread, or finishes. Dialogs are kept in
 * fields so the dismiss helpers and onDestroy can close them.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import ui.BaseActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Objects;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.R;

import prefs.PreferencesProvider;

import app.dynamite.DynamiteUtils;

import app.movie.core.ActivitySource;
import app.movie.core.PrivacyPolicyFinishListener;
import app.movie.core.OptInStatus;
import app.movie.core.PrivacyPolicyHelper;
import app.movie.core.ProgressDialogFactory;

import app.movie.core.PrivacyPolicyInfo;

import app.movie.ui.PrivacyPolicyAcceptListener;
import app.movie.ui.PrivacyPolicyCancelListener;
import app.movie.ui.PrivacyPolicyDialogCallback;
import app.movie.ui.PrivacyPolicyExitListener;

public class PrivacyPolicyActivity extends BaseActivity {
    /**
     * Fallback for the "spec_check" read; only a stored 1 counts as already checked, so this
     * default means not checked.
     */
    public static final int DEFAULT_VALUE = 0;

    static {
        // Touches the application files directory when the class is loaded.
        Objects.toString(ColloApplication.instance.getFilesDir());
    }

    /**
     * Page loaded by setupWebView; stays null when the launching intent has no "URL" extra.
     */
    public String url;
    /**
     * Date the activity was launched with; agreement data is saved only when the after-step URL
     * carries the same server_date.
     */
    public String serverDate;
    public String regionGroup;
    /**
     * Saved as "agreed_new_pp_version" on agreement; -1 when the intent lacks the extra.
     */
    public int agreedPpVersion;
    public WebView webView;
    public ProgressBar progressBar;
    /**
     * One slot shared by the network error dialog, the offline OK dialog and the agree/disagree
     * dialog, so showing a new one should go through dismissAgreementDialog first.
     */
    public AlertDialog agreementDialog;
    public AlertDialog finishDialog = null;
    /**
     * Selects the flow: settings gets the up arrow and a fetch, the update flow blocks back and
     * routes after agreement, and anything else (including null) just finishes after agreement.
     */
    public ActivitySource activityFrom;
    /**
     * Started at the end of onCreate and quit in onDestroy; work posted through checkFinishHandler
     * runs on it, off the UI thread.
     */
    public HandlerThread checkFinishThread;
    public Handler checkFinishHandler;
    public int pendingCount;
    /**
     * Written by PrivacyPolicyStatusTask off the UI thread and read back on it.
     */
    public int checkResult;
    public Dialog loadingDialog;

    /**
     * Mirrors WebView load progress (0 to 100) onto the progress bar; setupWebView assigns
     * progressBar before attaching this client.
     */
    public final class WebChromeProgressClient  extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
        }
    }

    /**
     * Shows the progress bar while a page loads, routes navigation, and turns a main-frame load
     * error into a blocking dialog once the page finishes.
     */
    public final class PolicyWebViewClient extends WebViewClient {
        /**
         * Nothing in this class resets this flag. After a load error of a page (main frame), every later page finish
         * shows the network error dialog.
         */
        public boolean receivedError = false;

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            // The dialog is not cancelable, so back cannot close it and its close button is the
            // only way out.
            if (receivedError) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PrivacyPolicyActivity.this);
                builder.setTitle(R.string.txt_information)
                        .setMessage(R.string.toast_error_network)
                        .setPositiveButton(R.string.button_close, new PrivacyPolicyFinishListener(PrivacyPolicyActivity.this))
                        .setCancelable(false);
                agreementDialog = builder.create();
                agreementDialog.show();
            }
        }

        /**
         * Returning true keeps the WebView from loading the URL itself. The after-step address is
         * tested first because it also starts with https; other web links go to an external
         * viewer, mailto links go to a mail app, and anything else is left to the default.
         */
        @Override public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            if (null == request) {
                return false;
            }
            Uri uri = request.getUrl();
            if (null == uri) {
                return false;
            }
            String url = uri.toString();
            if (TextUtils.isEmpty(url)) {
                return false;
            }

            if (url.startsWith("https://pp.example/clients/pp/pp_after_step.html")) {
                // pp_after_step

                // Show loading dialog
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    dismissLoadingDialog();
                }
                loadingDialog = ProgressDialogFactory.createProgressDialog(PrivacyPolicyActivity.this);
                // Showing a dialog on a finishing activity would attach it to a closing window, so
                // show is skipped then.
                if (!isFinishing()) {
                    loadingDialog.show();
                }

                String optIn = uri.getQueryParameter("optin");
                String serverDate = uri.getQueryParameter("server_date");
                // Example: launched with date D, a URL with server_date=D saves everything below.
                // If the parameter is absent, getQueryParameter gives null, equals is false, and
                // nothing is saved, but the routing further down still runs.
                if (PrivacyPolicyActivity.this.serverDate.equals(serverDate)) {
                    // Each value uses its own editor with apply(), which queues the write to disk
                    // without blocking the UI thread.
                    SharedPreferences.Editor optInEditor =
                            PreferencesProvider.getPreferences(PrivacyPolicyActivity.this).edit();
                    optInEditor.putString("last_optin", optIn);
                    optInEditor.apply();

                    SharedPreferences.Editor dateEditor =
                            PreferencesProvider.getPreferences(PrivacyPolicyActivity.this).edit();
                    dateEditor.putString("pp_date", serverDate);
                    dateEditor.apply();

                    int agreedVersion = PrivacyPolicyActivity.this.agreedPpVersion;
                    SharedPreferences.Editor versionEditor =
                            PreferencesProvider.getPreferences(PrivacyPolicyActivity.this).edit();
                    versionEditor.putInt("agreed_new_pp_version", agreedVersion);
                    versionEditor.apply();

                    String regionGroup = PrivacyPolicyActivity.this.regionGroup;
                    SharedPreferences.Editor regionGroupEditor =
                            PreferencesProvider.getPreferences(PrivacyPolicyActivity.this).edit();
                    regionGroupEditor.putString("pp_region_group", regionGroup);
                    regionGroupEditor.apply();

                    // The region code is read from the settings repository at agreement time, so
                    // it reflects the region in effect when the user agreed.
                    String regionCode = ColloApplication.instance.settingsRepository.getRegionCode();
                    SharedPreferences.Editor regionCodeEditor =
                            PreferencesProvider.getPreferences(PrivacyPolicyActivity.this).edit();
                    regionCodeEditor.putString("pp_region_code", regionCode);
                    regionCodeEditor.apply();

                    // Crashlytics collection follows the service-improvement opt-in, and the fixed
                    // user id is attached only when the user has opted in.
                    boolean isServiceImprovementOptIn =
                            OptInStatus.isServiceImprovementOptedIn();
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCrashlyticsCollectionEnabled(isServiceImprovementOptIn);
                    if (isServiceImprovementOptIn) {
                        crashlytics.setUserId("20251222");
                    }
                }

                if (activityFrom == ActivitySource.ACTIVITY_FROM_UPDATE) {
                    // After privacy policy is updated, check the following items:
                    // 1. spec has been checked or not.
                    // 2. build id has been changed or not.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String prefBuildId = pref.getString("device_build_id", "");
                    String newBuildId = Build.DISPLAY;
                    int isSpecChecked = pref.getInt("spec_check", DEFAULT_VALUE);
                    // Example: stored "device_build_id" equals Build.DISPLAY and "spec_check" is
                    // 1, so the app goes straight to the top screen. If no build id was stored
                    // (default "") or "spec_check" is 0, the status task runs instead.
                    boolean isSameBuildId = prefBuildId.equals(newBuildId);
                    boolean isSpecAlreadyChecked = (isSpecChecked == 1);
                    if (isSameBuildId && isSpecAlreadyChecked) {
                        // Jump to TopScreenActivity directly.
                        Intent intent = new Intent(PrivacyPolicyActivity.this, TopScreenActivity.class);
                        // Carries an incoming share action and its file paths through to the top
                        // screen.
                        copyShareAction(intent);
                        startActivity(intent);
                        finish();
                    } else {
                        // PrivacyPolicyStatusTask runs on the checkFinish thread, which must
                        // already exist; onCreate creates it before any page can reach this point.
                        checkFinishHandler.post(new PrivacyPolicyStatusTask(PrivacyPolicyActivity.this));
                    }
                } else {
                    finish();
                }
                return true;
            } else if (url.startsWith("http://") || url.startsWith("https:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent mailToIntent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(mailToIntent);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
            // Only the page itself failing counts; a failed image or other sub-resource does not.
            if (request.isForMainFrame()) {
                receivedError = true;
            }
        }
    }

    @Override public final void onBackPressed() {

        // Back key is disabled when opened from the update flow.
        if (ActivitySource.ACTIVITY_FROM_UPDATE == activityFrom) {
            return;
        }

        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(false);
            actionbar.setDisplayOptions(2, 2);
        }
        Intent intent = getIntent();
        if (null != intent) {
            url = intent.getStringExtra("URL");
            serverDate = intent.getStringExtra("PP_INTENT_SERVER_DATE");
            regionGroup = intent.getStringExtra("PP_REGIONGROUP");
            // -1 marks a missing version extra.
            agreedPpVersion = intent.getIntExtra("PP_INTENT_PP_VERSION", -1);
            activityFrom = (ActivitySource) intent.getSerializableExtra("ACTIVITY_FROM");
        }

        if (ActivitySource.ACTIVITY_FROM_SETTING == activityFrom) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            // Offline, no fetch is attempted; an OK dialog with a cancel listener is shown
            // instead, replacing any existing agreement dialog.
            if (DynamiteUtils.hasActiveNetwork(this)) {
                PrivacyPolicyHelper.startPrivacyPolicyFetch(new PrivacyPolicyDialogCallback(PrivacyPolicyActivity.this),
                        true);
            } else {
                dismissAgreementDialog();
                agreementDialog = PrivacyPolicyHelper.createOkDialog(this,
                        R.string.err_msg_connect_network,
                        new PrivacyPolicyCancelListener(this));
                agreementDialog.show();
            }
        } else {
            setupWebView();
        }

        // The background thread is created after the branch above and is used only by the
        // after-step handling in shouldOverrideUrlLoading.
        checkFinishThread = new HandlerThread("checkFinish");
        checkFinishThread.start();
        checkFinishHandler = new Handler(checkFinishThread.getLooper());
    }

    /**
     * JavaScript is enabled for the policy page, and clearCache(true) also removes disk cache so
     * the page is fetched fresh. Both clients are attached before loadUrl so the first load
     * already updates the bar and goes through interception.
     */
    public final void setupWebView() {
        webView = (WebView) findViewById(R.id.activity_privacy_policy_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.clearCache(true);
        PolicyWebViewClient webViewClient = new PolicyWebViewClient();
        webView.setWebViewClient(webViewClient);
        progressBar = (ProgressBar) findViewById(R.id.privacy_policy_progress);
        WebChromeProgressClient webChromeClient = new WebChromeProgressClient();
        webView.setWebChromeClient(webChromeClient);
        webView.loadUrl(url);
    }

    @Override public final void onDestroy() {
        super.onDestroy();
        dismissLoadingDialog();
        dismissAgreementDialog();
        // Both helpers skip a finishing activity, so a dialog still showing is closed here.
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (null != agreementDialog && agreementDialog.isShowing()) {
            agreementDialog.dismiss();
        }
        // Looper quit drops any status task still queued, so a task posted just before destruction
        // may never run.
        checkFinishThread.quit();
    }

    /**
     * The field is cleared only when a showing dialog is dismissed; a dialog that is not showing
     * stays referenced.
     */
    public final void dismissAgreementDialog() {
        if (isFinishing()) {
            return;
        }
        if (null != agreementDialog && agreementDialog.isShowing()) {
            agreementDialog.dismiss();
            agreementDialog = null;
        }
    }

    public final void dismissLoadingDialog() {
        if (isFinishing()) {
            return;
        }
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * SEND and SEND_MULTIPLE both become ACTION_SEND on the target, with the
     * "extra_shared_file_path" list copied (possibly null). Any other action is copied as is, and
     * an intent without an action leaves the target unchanged.
     */
    public final void copyShareAction(Intent intent) {
        Intent fromIntent = getIntent();
        if (null != fromIntent && null != fromIntent.getAction()) {
            switch (fromIntent.getAction()) {
                case Intent.ACTION_SEND:
                case Intent.ACTION_SEND_MULTIPLE:
                    intent.setAction(Intent.ACTION_SEND);
                    ArrayList<String> shareItems = fromIntent
                            .getStringArrayListExtra("extra_shared_file_path");
                    intent.putStringArrayListExtra("extra_shared_file_path", shareItems);
                    break;
                default:
                    intent.setAction(fromIntent.getAction());
                    break;
            }
        }
    }

    /**
     * Any earlier agreement dialog is closed first so the field holds only the new agree/disagree
     * dialog. The accept listener receives policyInfo, and the exit listener receives this
     * activity.
     */
    public final void showAgreementDialog(@NonNull PrivacyPolicyInfo policyInfo) {

        dismissAgreementDialog();

        agreementDialog = PrivacyPolicyHelper.createAgreeDisagreeDialog(
                this,
                new PrivacyPolicyAcceptListener(this, policyInfo),
                new PrivacyPolicyExitListener(this));

        if (!isFinishing()) {
            agreementDialog.show();
        }
    }

    /**
     * The message is the encoder-failure text, a newline, then errorMessage; the dialog cannot be
     * cancelled, and its close button finishes the activity.
     */
    public final void showErrorDialog(String errorMessage) {
        finishDialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.txt_init_encoder_failed_dialog) + "\n" + errorMessage)
                .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false).create();
        if (!isFinishing()) {
            finishDialog.show();
        }
    }
}
