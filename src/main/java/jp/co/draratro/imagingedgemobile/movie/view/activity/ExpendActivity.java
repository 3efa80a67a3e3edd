/*
 * Runs an editing screen on top of BasePlaybackActivity. onInitialized shows a one-time hint
 * dialog, shows the title and bottom bar, hides the close and export buttons, and makes the title
 * reset the preview's field of view and view point. Overlay changes and title taps call
 * setupResetButton, which marks unsaved changes and activates the bottom bar; tapping the bar
 * clears tracking on the renderer and calls confirmExit(true), asking first when the clip has a
 * tracking range. onTrackingStarted puts the preview into tracking mode on the UI thread.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import util.FragmentTransactions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewSurfaceView;

import app.movie.core.EditorConfig;
import edit.data.EditData;
import app.movie.ui.BasePlaybackActivity;
import app.movie.ui.ExpendDialogListener;

public class ExpendActivity extends BasePlaybackActivity {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Replaces the null listener set in onInitialized, so the bottom bar stays inert until the
     * first overlay update or title tap; each call installs a fresh listener.
     */
    public void setupResetButton() {
        hasUnsavedChanges = true;
        bottomBar.setBackground(getDrawable(R.drawable.release_main_bar));
        final TextView resetLabel = bottomBar.findViewById(R.id.res_button);
        resetLabel.setTextColor(getColor(R.color.white));
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerFragment != null) {
                    final EditData.EditRange range = playerFragment.movieConfig;
                    if (range != null) {
                        // With a tracking range the user is asked first, but OK and cancelling
                        // both clear tracking and exit, so the dialog only delays the same result.
                        // Without one, that happens at once. Nothing happens when playerFragment
                        // or its movieConfig is null.
                        boolean hasTrackingRange = range.hasTrackingRange();
                        if (hasTrackingRange) {
                            new AlertDialog.Builder(ExpendActivity.this)
                                    .setMessage(R.string.dialog_msg_expend_reset_confirm)
                                    .setPositiveButton(R.string.mtrl_picker_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (playerFragment != null) {
                                                playerFragment.previewView.renderer.clearTracking(true);
                                            }
                                            confirmExit(true);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            if (playerFragment != null) {
                                                playerFragment.previewView.renderer.clearTracking(true);
                                            }
                                            confirmExit(true);
                                        }
                                    }).show();
                        } else {
                            if (playerFragment != null) {
                                playerFragment.previewView.renderer.clearTracking(true);
                            }
                            confirmExit(true);
                        }
                    }
                }
            }
        });
    }

    @Override
    public EditorConfig.EditTool getPlayMode() {
        return EditorConfig.EditTool.EXPEND;
    }

    @Override
    public void onOverlayUpdated() {
        setupResetButton();
    }

    @Override
    public void onInitialized() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Same one-time hint pattern as the speed screen but keyed on
                // "frame_expend_dialog_show_count", and it reuses the change_speed dialog layout
                // and its checkbox.
                boolean check = prefs.getBoolean("frame_expend_dialog_show_count", false);
                if (!check) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ExpendActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.change_speed_dialog_layout, null);

                    CheckBox checkBox = dialogLayout.findViewById(R.id.change_speed_checkbox);

                    builder.setView(dialogLayout)
                            .setMessage(R.string.dialog_msg_expend_edit)
                            .setPositiveButton(R.string.mtrl_picker_ok, new ExpendDialogListener(ExpendActivity.this, checkBox))
                            .show();
                }
            }
        });

        // タイトルテキストを表示
        titleText.setVisibility(View.VISIBLE);

        // 下部バーを表示
        bottomBar.setVisibility(View.VISIBLE);
        // Cleared so that tapping the bar does nothing until setupResetButton installs the reset
        // handler.
        bottomBar.setOnClickListener(null);

        // トラッキングタイトルをタップすると、フレームを初期状態に戻す。
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A title tap counts as an edit, so it activates the reset bar before resetting
                // the view.
                setupResetButton();
                // レンダリング初期化
                if (playerFragment != null) {
                    // Applies the preset field of view, then the default view point from
                    // FragmentTransactions, then zeroes the gyro view pointer with a last argument
                    // of 1; requestRender follows each group so the frame is redrawn.
                    playerFragment.previewView.setResetFov(1.2927563F);
                    playerFragment.previewView.requestRender();

                    // ビューポイント情報をリセット
                    float[] viewPoint = FragmentTransactions.defaultViewPoint();
                    playerFragment.previewView.setResetViewPoint(viewPoint);
                    playerFragment.previewView.renderer.gyroData.viewPointer(0.0, 0.0, 0.0, 1f);
                    playerFragment.previewView.requestRender();
                }
            }
        });

        // 閉じるボタンは非表示
        closeButton.setVisibility(View.GONE);
        // 再生ボタンも不要
        ImageButton exportButton = findViewById(R.id.edit_export_button);
        // INVISIBLE keeps the button's layout space, whereas the close button set to GONE gives up
        // its space.
        exportButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onTrackingStarted() {
        // The base handling runs first. The preview changes are then posted to the UI thread and
        // skipped when playerFragment is null; they set the tracking-page flag, trackingMode 1 and
        // renderSuspended.
        super.onTrackingStarted();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerFragment != null) {
                    playerFragment.previewView.setIsTrackingPage(true);
                    PreviewSurfaceView previewView = playerFragment.previewView;
                    previewView.trackingMode = 1;
                    previewView.renderSuspended = true;
                }
            }
        });
    }

    /**
     * Left empty: unlike the speed screen, this one attaches no control listeners when the player
     * becomes ready.
     */
    @Override
    public void onPlayerReady() {
    }
}
