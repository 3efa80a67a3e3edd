/*
 * Shows a splash layout, waits 1.5 seconds, then sends the user either to the welcome flow or into
 * the privacy-policy check, which leads on to the top screen. On the way it clears cached
 * directories when the stored app version differs and runs the app cleaner when the stored build
 * id differs. When the app was opened through a share action, the shared MP4 file paths are
 * resolved and passed on to whichever screen comes next. The agreement and error dialogs are kept
 * in loadingDialog so that a newer dialog replaces an older one and onDestroy can close whichever
 * is still showing.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.window.SplashScreen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import ui.BaseActivity;

import app.movie.core.ActivitySource;
import app.movie.core.AppCleaner;
import app.movie.core.EditorConfig;
import app.movie.core.FilePaths;
import app.movie.core.PrivacyPolicyHelper;
import app.movie.core.SdkVersion;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.R;

import prefs.PreferencesProvider;
import logging.Logger;
import app.movie.core.PrivacyPolicyInfo;
import media.StorageUtils;
import common.Constants;

import app.movie.ui.SplashActivityCallback;
import app.movie.ui.SplashRejectPolicyClickListener;
import app.movie.ui.SplashExitAnimationListener;
import app.movie.ui.SplashViewPolicyClickListener;

public class SplashActivity extends BaseActivity {
    /**
     * Holds the agreement or error dialog created below; each new one dismisses the previous one
     * first.
     */
    public AlertDialog loadingDialog;
    /**
     * Dismissed by dismissProgressDialog and again in onDestroy if it is still showing.
     */
    public Dialog progressDialog;

    public static final int REQUEST_NONE = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The exit-animation listener is attached only on API 31 and later, where getSplashScreen
        // exists.
        if (Build.VERSION.SDK_INT >= 31) {
            SplashScreen splashScreen = getSplashScreen();
            splashScreen.setOnExitAnimationListener(new SplashExitAnimationListener(this));
        }

        setContentView(R.layout.activity_splash);
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The Handler is created on the main thread in onCreate, so the routing below runs on the
        // UI thread 1500 ms later and may start activities and show dialogs.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A splash screen the user has left (back finishes it) routes nowhere.
                if (SplashActivity.this.isFinishing()) {
                    return;
                }
                final SharedPreferences sharedPreferences;
                boolean flag = true;
                String tag = EditorConfig.TAG;
                // A missing EULA value reads as -1, which fails the check below and routes to the
                // welcome screen.
                int intValue = Integer.valueOf(PreferencesProvider.getPreferences(SplashActivity.this).getInt("EULA", -1));
                String region = ColloApplication.instance.settingsRepository.getRegion();
                sharedPreferences = defaultSharedPreferences;
                String string = sharedPreferences.getString("device_build_id", "");
                String str = Build.DISPLAY;
                String string2 = sharedPreferences.getString("app_version", "");
                // When the stored app_version is empty or differs from this literal, both cache
                // directories lose their top-level files. This happens before the EULA check, so
                // it also runs for users who are then sent to the welcome screen.
                if (!"1.2.3".equals(string2)) {
                    clearDirectory(new File(FilePaths.getMtnMetaDir(SplashActivity.this)));
                    clearDirectory(new File(FilePaths.getLpcmDir(SplashActivity.this)));
                }
                // The EULA is treated as accepted only when its value is at least 1 and the
                // current region is non-empty and equals the non-empty region stored with the
                // EULA. Any failure sends the user to the welcome screen with the share extras
                // attached.
                if (intValue < 1 || TextUtils.isEmpty(region) || TextUtils.isEmpty(EditorConfig.getEulaRegion(SplashActivity.this)) || !region.equals(EditorConfig.getEulaRegion(SplashActivity.this))) {
                    flag = false;
                }
                if (!flag) {
                    Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                    SplashActivity.this.putSharedFileExtras(intent);
                    SplashActivity.this.startActivity(intent);
                    SplashActivity.this.finish();
                    return;
                }
                // The cleaner runs when the stored device_build_id differs from Build.DISPLAY. An
                // empty stored value also differs, unless Build.DISPLAY is itself empty.
                if (!string.equals(str)) {
                    AppCleaner.clean(SplashActivity.this);
                }
                Intent intent2 = SplashActivity.this.getIntent();
                // The flag is reused here, so from this point true means the app was opened by a
                // SEND or SEND_MULTIPLE share.
                if (intent2 == null || intent2.getAction() == null || (!intent2.getAction().equals("android.intent.action.SEND") && !intent2.getAction().equals("android.intent.action.SEND_MULTIPLE"))) {
                    flag = false;
                }
                if (flag) {
                    // For share launches the stored spec_check value picks the path: 1 starts the
                    // policy fetch, and 2 to 5 show a blocking message whose close button finishes
                    // the activity.
                    int i = sharedPreferences.getInt("spec_check", 0);
                    if (i == 1) {
                        PrivacyPolicyHelper.startPrivacyPolicyFetch(new SplashActivityCallback(SplashActivity.this), false);
                    } else if (i == 2) {
                        SplashActivity.this.showSpecMessage(SplashActivity.this.getString(R.string.MIDM_TXT_ERROR_SPEC_ROOTDETECTION));
                    } else if (i == 3) {
                        SplashActivity.this.showSpecMessage(SplashActivity.this.getString(R.string.MIDM_TXT_ERROR_SPEC_UNSECUREDAPP));
                    } else if (i == 4) {
                        SplashActivity.this.showSpecMessage(SplashActivity.this.getString(R.string.MIDM_TXT_ERROR_SPEC_DEBUGAPP));
                    } else if (i == 5) {
                        SplashActivity.this.showSpecMessage(SplashActivity.this.getString(R.string.MIDM_TXT_ERROR_SPEC_OUTDATEDAPP));
                    }
                } else {
                    // Ordinary launches always go straight to the privacy-policy fetch, without
                    // looking at spec_check.
                    PrivacyPolicyHelper.startPrivacyPolicyFetch(new SplashActivityCallback(SplashActivity.this), false);
                }
            }
        }, 1500);
    }

    /**
     * from_splash tells the top screen where it was opened from, and the share extras are copied
     * so that a shared file reaches it.
     */
    public final void openTopScreen() {
        Intent intent = new Intent(this, TopScreenActivity.class);
        intent.putExtra("from_splash", true);
        putSharedFileExtras(intent);
        startActivity(intent);
        finish();
    }

    /**
     * Copies the launch intent's share data onto the next screen's intent. For a SEND or
     * SEND_MULTIPLE launch the action becomes SEND and extra_shared_file_path holds the accepted
     * paths, which may be an empty list. Any other launch action is copied unchanged, and a launch
     * without an action leaves the intent untouched.
     */
    public final void putSharedFileExtras(Intent intent) {
        Intent launchIntent = getIntent();
        if (launchIntent != null && launchIntent.getAction() != null) {
            String action = launchIntent.getAction();
            if (action.equals("android.intent.action.SEND") || action.equals("android.intent.action.SEND_MULTIPLE")) {
                intent.setAction("android.intent.action.SEND");
                ClipData clipData = launchIntent.getClipData();
                ArrayList<String> sharedPaths = new ArrayList<>();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        String scheme = uri.getScheme();
                        if (!TextUtils.isEmpty(scheme)) {
                            String path = null;
                            // The initial value matches no case below, so an unknown scheme leaves
                            // path null and the item is skipped.
                            char which = 65535;
                            // The hash code narrows the choice and the equals call confirms it, so
                            // a string with the same hash but a different scheme still leaves
                            // which unchanged.
                            switch (scheme.hashCode()) {
                                case 3143036:
                                    if (scheme.equals("file")) {
                                        which = 0;
                                        break;
                                    }
                                    break;
                                case 951530617:
                                    if (scheme.equals("content")) {
                                        which = 1;
                                        break;
                                    }
                                    break;
                            }
                            switch (which) {
                                case 0:
                                    path = uri.getPath();
                                    break;
                                case 1:
                                    // Resolve the content URI to a file path via the media columns
                                    ContentResolver contentResolver = ColloApplication.instance.getContentResolver();
                                    String resolvedPath = "";
                                    try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                                        if (cursor != null) {
                                            if (cursor.moveToNext()) {
                                                // Below API 29 the legacy _data column is read. From
                                                // 29 on, a path built from relative_path and
                                                // _display_name is preferred, with _data as the
                                                // fallback.
                                                if (!SdkVersion.isSdkAtLeast(29)) {
                                                    int dataIndex = cursor.getColumnIndex("_data");
                                                    if (dataIndex != -1) {
                                                        resolvedPath = cursor.getString(dataIndex);
                                                    }
                                                } else {
                                                    int relativePathIndex = cursor.getColumnIndex("relative_path");
                                                    int displayNameIndex = cursor.getColumnIndex("_display_name");
                                                    int dataIndex = cursor.getColumnIndex("_data");
                                                    if (relativePathIndex != -1 && displayNameIndex != -1) {
                                                        String externalRoot = StorageUtils.getAppExternalRoot();
                                                        String candidate = externalRoot + cursor.getString(cursor.getColumnIndexOrThrow("relative_path")) + cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
                                                        // The built path is accepted only if it stays inside
                                                        // the external root after canonicalizing. Otherwise,
                                                        // or if isInsideDirectory throws, resolvedPath stays
                                                        // empty and the item is dropped.
                                                        if (isInsideDirectory(externalRoot, candidate)) {
                                                            resolvedPath = candidate;
                                                        }
                                                    } else if (dataIndex != -1) {
                                                        resolvedPath = cursor.getString(dataIndex);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception unused) {
                                        // A failed query, a missing column or a canonicalization
                                        // error all produce an empty path, so that item is skipped
                                        // instead of aborting the whole share.
                                        resolvedPath = "";
                                    }
                                    path = resolvedPath;
                                    break;
                            }
                            // The item is kept only if it is non-empty, has an MP4 extension in
                            // any letter case once trimmed, and lies outside the app's own data
                            // directory. For example, /storage/Movies/clip.mp4 is kept, while
                            // clip.mov or any file under dataDir is dropped.
                            if (!TextUtils.isEmpty(path) && path.toUpperCase(Locale.getDefault()).trim().endsWith(".MP4") && !isInAppDataDirectory(path)) {
                                sharedPaths.add(path);
                            }
                        }
                    }
                }
                intent.putStringArrayListExtra("extra_shared_file_path", sharedPaths);
                return;
            }
            intent.setAction(launchIntent.getAction());
        }
    }

    /**
     * When canonicalizing fails, the path is reported as inside the data directory, so the caller
     * drops it.
     */
    private boolean isInAppDataDirectory(String path) {
        try {
            return isInsideDirectory(getApplicationInfo().dataDir, path);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Both paths are canonicalized so that ".." segments are resolved before comparing. For
     * example, base /a/b and path /a/b/../c give /a/c, which is outside. The separator appended to
     * the prefix stops /a/bc from counting as inside /a/b, while the base itself counts as inside.
     */
    private static boolean isInsideDirectory(String base, String path) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Deletes only the direct children of the directory. A child that cannot be deleted, such as a
     * non-empty subdirectory, is logged and kept. A missing path or a plain file is left alone.
     */
    public static void clearDirectory(File file) {
        if (file.exists() && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!child.delete()) {
                        Logger.log("delete files failed.");
                    }
                }
            }
        }
    }

    /**
     * The view and reject listeners receive this activity and the policy info, so the user's
     * choice is handled outside this class. The dialog is still created and stored when the
     * activity is finishing; it is just not shown.
     */
    public final void showAgreementDialog(PrivacyPolicyInfo info) {
        dismissLoadingDialog();
        this.loadingDialog = PrivacyPolicyHelper.createAgreeDisagreeDialog(this, new SplashViewPolicyClickListener(this, info), new SplashRejectPolicyClickListener(this));
        if (!isFinishing()) {
            this.loadingDialog.show();
        }
    }

    /**
     * The field is cleared only when a showing dialog is dismissed, so a dialog that is hidden, or
     * that belongs to a finishing activity, keeps its reference.
     */
    public final void dismissLoadingDialog() {
        Dialog dialog;
        if (!isFinishing() && (dialog = this.loadingDialog) != null && dialog.isShowing()) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    /**
     * The dialog cannot be cancelled, so Close, which finishes the splash, is the only way out.
     * The text is the could-not-start message, then a line break, then the given reason.
     */
    public final void showSpecMessage(String message) {
        new AlertDialog.Builder(this).setMessage(getString(R.string.MIDM_ALERT_MSG_COULDNOT_START) + "\n" + message).setPositiveButton(R.string.COMMON_BTN_CLOSE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SplashActivity.this.finish();
            }
        }).setCancelable(false).create().show();
    }

    /**
     * The previous dialog is closed first. Pressing OK ends every activity in the task affinity
     * and then kills this process, so nothing runs after it.
     */
    public final void showErrorDialog(int messageId) {
        dismissLoadingDialog();
        this.loadingDialog = PrivacyPolicyHelper.createOkDialog(this, messageId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int status = Constants.status;
                SplashActivity.this.finishAffinity();
                Process.killProcess(Process.myPid());
            }
        });
        if (!isFinishing()) {
            this.loadingDialog.show();
        }
    }

    public final void openPrivacyPolicy(PrivacyPolicyInfo info) {
        // Share extras are added first, then the policy values are carried in the info fields:
        // url as URL, serverDate as server date, regionGroup as region group and version as policy
        // version.
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        putSharedFileExtras(intent);
        intent.putExtra("URL", info.url);
        intent.putExtra("PP_INTENT_SERVER_DATE", info.serverDate);
        intent.putExtra("PP_REGIONGROUP", info.regionGroup);
        intent.putExtra("PP_INTENT_PP_VERSION", info.version);
        // ActivitySource.ACTIVITY_FROM_UPDATE is passed as the origin, and the splash finishes so
        // that back does not return to it.
        intent.putExtra("ACTIVITY_FROM", ActivitySource.ACTIVITY_FROM_UPDATE);
        startActivity(intent);
        finish();
    }

    /**
     * Same guard as dismissLoadingDialog, applied to progressDialog.
     */
    public final void dismissProgressDialog() {
        Dialog dialog;
        if (!isFinishing() && (dialog = this.progressDialog) != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // When onDestroy runs after finish, isFinishing is true, so these two calls do nothing and
        // the checks below do the closing.
        dismissProgressDialog();
        dismissLoadingDialog();
        // Both helpers skip a finishing activity, so a dialog still showing is closed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
