/*
 * Shows three buttons and hands shared content on. onCreate sends new edit to MovieListActivity,
 * continue to continueEdit and settings to SettingActivity. onResume shows or hides the continue
 * button by checking for the edit history file each time the screen returns. onPermissionsGranted,
 * called through BasePermissionActivity, checks the launch intent for ACTION_SEND. It then either
 * asks about the saved edit or passes the share straight to TopScreenShareDialogListener.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import jp.co.draratro.imagingedgemobile.movie.R;

import androidx.appcompat.app.AlertDialog;

import app.movie.core.FilePaths;
import app.movie.ui.BasePermissionActivity;
import app.movie.ui.TopScreenShareDialogListener;

/**
 * Home screen after start-up: a new edit, continuing the saved edit, and settings. A share launch
 * goes on to the movie list with the shared paths once the storage permission is granted.
 */
public class TopScreenActivity extends BasePermissionActivity {
    public static int permissionRequestCode = 1;

    public View continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_screen);
        continueButton = findViewById(R.id.top_continue_edit);
        findViewById(R.id.top_new_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TopScreenActivity.this, MovieListActivity.class));
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueEdit();
            }
        });
        findViewById(R.id.top_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TopScreenActivity.this, SettingActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Continuing is offered only while a saved edit exists.
        continueButton.setVisibility(new File(FilePaths.getEditHistoryPath(this)).exists() ? View.VISIBLE : View.GONE);
    }

    public void continueEdit() {
        Intent intent = new Intent(this, PreviewActivity.class);
        // The edit_file_exist extra marks this launch as continuing the saved edit; request code 0
        // identifies the result it returns.
        intent.putExtra("edit_file_exist", true);
        startActivityForResult(intent, 0);
    }

    /**
     * A share launch is handled once: its paths go to the movie list as a SEND. With a saved edit, the
     * user first chooses between continuing it and discarding it for the share.
     */
    @Override
    public void onPermissionsGranted() {
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            // The launch intent is replaced with a plain one first, so a later call of this method
            // no longer sees ACTION_SEND and does not handle the same share twice.
            setIntent(new Intent(this, TopScreenActivity.class));
            TopScreenShareDialogListener shareListener = new TopScreenShareDialogListener(this, intent);
            if (new File(FilePaths.getEditHistoryPath(this)).exists()) {
                // The dialog cannot be dismissed without a choice: OK continues the saved edit and
                // Cancel hands the share to shareListener.
                new AlertDialog.Builder(this).setMessage(R.string.msg_resume_edit)
                        .setPositiveButton(R.string.btn_ok, (dialog, which) -> continueEdit())
                        .setNegativeButton(R.string.btn_cancel, shareListener).setCancelable(false).show();
            } else {
                // With no saved edit, the share listener runs directly as if its dialog button had
                // been pressed, with a null dialog and which set to 0.
                shareListener.onClick(null, 0);
            }
        }
    }
}
