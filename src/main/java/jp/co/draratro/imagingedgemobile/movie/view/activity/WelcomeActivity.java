/*
 * Welcome screen where the user picks a region and accepts the EULA. onCreate fills a spinner from
 * RegionMap and preselects the saved region, or else the device's country. The accept button saves
 * the region, records it as the EULA region, stores the EULA flag and starts the privacy policy
 * fetch with a WelcomeDialogCallback. The public dialog helpers and openPrivacyPolicy let that
 * callback, the policy click listeners and WelcomeStatusTask drive the screen. A HandlerThread
 * started in onCreate backs handler and is quit in onDestroy.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Locale;

import ui.BaseActivity;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.R;

import app.movie.core.ActivitySource;
import app.movie.core.EditorConfig;
import app.movie.core.PrivacyPolicyHelper;
import app.movie.core.RegionMap;

import prefs.PreferencesProvider;

import app.movie.core.PrivacyPolicyInfo;

import app.movie.ui.WelcomeDialogCallback;
import app.movie.ui.WelcomeRejectPolicyClickListener;
import app.movie.ui.WelcomeViewPolicyClickListener;

/**
 * Welcome画面アクティビティ
 */
public class WelcomeActivity extends BaseActivity {
    public static final int NO_REQUEST_CODE = 0;

    public android.app.AlertDialog messageDialog = null;
    public Dialog progressDialog = null;
    /**
     * Holds either the fatal-error or the agreement dialog; both show methods dismiss the current
     * one through dismissUpdateDialog before replacing it.
     */
    public AlertDialog updateDialog;

    /**
     * Written by WelcomeStatusTask on whatever thread runs it, then read back on the UI thread.
     */
    public int checkResult;
    public HandlerThread checkFinishThread;
    /**
     * Posts to checkFinishThread's looper, so its work runs off the main thread.
     */
    public Handler handler;

    public ToggleButton acceptButton;

    public Spinner regionSpinner;
    public TextView eulaLink;

    public TextView regionNotice;

    /**
     * Parallel lists: regionNames.get(i) is the name of regionCodes.get(i), and spinner positions
     * index both.
     */
    public ArrayList<String> regionCodes;
    public ArrayList<String> regionNames;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        acceptButton = findViewById(R.id.accept_button);
        eulaLink = findViewById(R.id.link_to_eula);
        regionNotice = findViewById(R.id.region_notice);

        // アプリ終了有無チェックスレッド
        checkFinishThread = new HandlerThread("checkFinish");
        checkFinishThread.start();
        // getLooper waits for the started thread to create its looper, so start() has to come
        // before this.
        handler = new Handler(checkFinishThread.getLooper());

        //アンダーラインの挿入
        eulaLink.getPaint().setUnderlineText(true);

        // コードと国名の取得
        RegionMap regionMap = RegionMap.instance;

        // Spinner order follows the key iteration order of the map that RegionMap returns.
        regionCodes = new ArrayList<>(regionMap.getRegions().keySet());

        regionNames = new ArrayList<>();
        for(String code : regionCodes) {
            regionNames.add(regionMap.getRegions().get(code));
        }

        regionSpinner = (Spinner) findViewById(R.id.selected_region);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.region_spinner_item, regionNames);
        regionSpinner.setAdapter(adapter);

        String selectedRegion = ColloApplication.instance.settingsRepository.getSelectedRegion();
        if(TextUtils.isEmpty(selectedRegion)) {
            //選択リージョン未設定の場合はデバイス情報を参照
            selectedRegion = Locale.getDefault().getCountry();
        }

        int selectedIndex = 0;
        if(!TextUtils.isEmpty(selectedRegion)) {
            // Maps code to name, then name to position: a code that is not a key yields null,
            // indexOf finds no match, and the resulting -1 falls back to the first entry.
            selectedIndex = regionNames.indexOf(regionMap.getRegions().get(selectedRegion));
            if(selectedIndex == -1) {
                // リストに無ければ先頭
                selectedIndex = 0;
            }
        }
        regionSpinner.setSelection(selectedIndex);

        // The notice is hidden when no EULA region is stored or it equals the saved region; this
        // is decided once here, against the stored value rather than the spinner.
        String eulaRegion = EditorConfig.getEulaRegion(this);
        if (eulaRegion.isEmpty() || eulaRegion.equals(
            ColloApplication.instance.settingsRepository.getSelectedRegion())) {
            regionNotice.setVisibility(View.GONE);
        } else {
            regionNotice.setVisibility(View.VISIBLE);
        }

        acceptButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // region設定のを保存して
                saveSelectedRegion();

                // 選択されたregionをEULA同意時のregionとして保存
                int selectedPosition = regionSpinner.getSelectedItemPosition();
                // getSelectedItemPosition returns -1 when nothing is selected, so both bounds are
                // checked before indexing regionCodes.
                if (selectedPosition >= 0 && regionCodes.size() > selectedPosition) {
                    String regionCode = regionCodes.get(selectedPosition);
                    SharedPreferences.Editor regionEditor =
                            PreferencesProvider.getDefaultPreferences(WelcomeActivity.this).edit();
                    // Kept in the default preferences under its own key, apart from the
                    // settingsRepository region saved just above.
                    regionEditor.putString("eula_select_region", regionCode);
                    regionEditor.apply();
                }

                // EULA同意済みを保存
                SharedPreferences.Editor eulaEditor =
                        PreferencesProvider.getDefaultPreferences(WelcomeActivity.this).edit();
                // The EULA flag is written with apply, which returns before the disk write, and
                // the privacy policy fetch starts right after.
                eulaEditor.putInt("EULA", 1);
                eulaEditor.apply();

                //プライバシーポリシステータスのチェック
                PrivacyPolicyHelper.startPrivacyPolicyFetch(new WelcomeDialogCallback(WelcomeActivity.this),
                        false);
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        dismissProgressDialog();

        // アラートダイアログを消す
        dismissUpdateDialog();

        // Stops the background looper; messages still queued on handler are discarded.
        checkFinishThread.quit();
    }

    public final void dismissUpdateDialog() {
        // Dismisses and clears only a dialog that is showing while the activity is not finishing;
        // otherwise the reference is left as is.
        if (!isFinishing() && null != updateDialog) {
            if (updateDialog.isShowing()) {
                updateDialog.dismiss();
                updateDialog = null;
            }
        }
    }

    /**
     * プログレスダイアログが有れば消す
     */
    public final void dismissProgressDialog() {
        // Same rule as dismissUpdateDialog, applied to progressDialog.
        if (!isFinishing() && null != progressDialog) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * EULAのリンクをクリックした時の処理
     */
    public void onEULAClick(final View view) {
        // region 選択肢保存
        saveSelectedRegion();

        // Read back after saving, so this is the spinner's code when its position is valid,
        // otherwise whatever region was stored before, possibly empty.
        String selectedRegion = ColloApplication.instance.settingsRepository.getSelectedRegion();

        Intent intent = new Intent(this, EulaActivity.class);
        intent.putExtra("EXTRA_REGION_CODE", selectedRegion);
        startActivity(intent);
    }

    public final void saveSelectedRegion() {
        int selectedPosition = regionSpinner.getSelectedItemPosition();
        if (selectedPosition >= 0 && regionCodes.size() > selectedPosition) {
            String regionCode = regionCodes.get(selectedPosition);
            ColloApplication.instance.settingsRepository.setSelectedRegion(regionCode);
        }
    }

    /**
     * アプリ独自のファイル共有からの起動時に共有パスを引き継がせる
     *
     * @param intent 次画面へのIntent
     */
    public final void copyShareAction(final Intent intent) {
        // 自身のIntentを取得
        final Intent topActivityIntent = getIntent();

        // Without a launch action the target intent is left unchanged.
        if (topActivityIntent != null && topActivityIntent.getAction() != null) {
            // アプリ独自の共有起動の場合、共有パスを引き継がせる
            switch (topActivityIntent.getAction()) {
                case Intent.ACTION_SEND:
                case Intent.ACTION_SEND_MULTIPLE:
                    // Both send actions become a single ACTION_SEND carrying the path list; a
                    // missing list is copied as null.
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putStringArrayListExtra("extra_shared_file_path",
                            topActivityIntent.getStringArrayListExtra("extra_shared_file_path"));
                    break;
                default:
                    // それ以外の場合は、そのまま流す
                    intent.setAction(topActivityIntent.getAction());
                    break;
            }
        }
    }

    /**
     * エラーダイアログを表示し、OK押下でアプリを終了する
     */
    public final void showFatalErrorDialog(final int titleId) {
        // アラートダイアログを消す
        dismissUpdateDialog();

        updateDialog = PrivacyPolicyHelper.createOkDialog(this, titleId,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int button) {
                        // 同じアプリ異なるActivityのタスクを全部消す
                        finishAffinity();
                        // After finishAffinity closes this task's activities, the process is
                        // killed so the app exits at once.
                        Process.killProcess(Process.myPid());
                    }
                });

        // The dialog is built either way, but only shown while the activity is not finishing.
        if(!isFinishing()) {
            updateDialog.show();
        }
    }

    public final void showAgreementDialog(final PrivacyPolicyInfo info) {
        // アラートダイアログを消す
        dismissUpdateDialog();

        // Both listeners receive this activity, and the first also gets the policy info, so either
        // choice is handled outside this class.
        updateDialog = PrivacyPolicyHelper.createAgreeDisagreeDialog(this,
                new WelcomeViewPolicyClickListener(WelcomeActivity.this, info),
                new WelcomeRejectPolicyClickListener(WelcomeActivity.this));

        if(!isFinishing()) {
            updateDialog.show();
        }
    }

    public final void showErrorMessage(String reason) {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.msg_fail_to_update)).append("\n").append(reason);

        // Not cancelable, so only OK closes it, and OK finishes just this activity rather than
        // killing the process.
        messageDialog = new android.app.AlertDialog.Builder(this).setMessage(builder.toString())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WelcomeActivity.this.finish();
                    }
                }).setCancelable(false).create();

        if(!isFinishing()) {
            messageDialog.show();
        }
    }

    public final void openPrivacyPolicy(final PrivacyPolicyInfo info) {

        Intent intent = new Intent(WelcomeActivity.this, PrivacyPolicyActivity.class);

        // 他アプリからの起動時、共有パスを引き継がせる
        copyShareAction(intent);

        // Extraを設定
        intent.putExtra("URL", info.url);
        intent.putExtra("PP_INTENT_SERVER_DATE", info.serverDate);
        intent.putExtra("PP_REGIONGROUP", info.regionGroup);
        intent.putExtra("PP_INTENT_PP_VERSION", info.version);
        // Tells PrivacyPolicyActivity where it was launched from, using
        // ActivitySource.ACTIVITY_FROM_UPDATE.
        intent.putExtra("ACTIVITY_FROM", ActivitySource.ACTIVITY_FROM_UPDATE);

        startActivity(intent);

        // Finished so the welcome screen is not left under the policy screen.
        finish();
    }
}
