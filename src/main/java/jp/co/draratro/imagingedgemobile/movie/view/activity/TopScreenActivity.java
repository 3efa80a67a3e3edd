package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import jp.co.draratro.imagingedgemobile.movie.R;

import app.movie.core.FilePaths;
import app.movie.ui.BasePermissionActivity;

/**
 * Home screen after start-up: a new edit, continuing the saved edit, and settings. A share launch
 * goes on to the movie list with the shared paths once the storage permission is granted.
 */
public class TopScreenActivity extends BasePermissionActivity {
    public static int permissionRequestCode = 1;

    /** The movie list and edit screens, named by class so that the home screen builds on its own. */
    public static final String MOVIE_LIST = "jp.co.draratro.imagingedgemobile.movie.view.activity.MovieListActivity";
    public static final String PREVIEW = "jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity";

    public View continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_screen);
        continueButton = findViewById(R.id.top_continue_edit);
        findViewById(R.id.top_new_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClassName(TopScreenActivity.this, MOVIE_LIST));
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClassName(TopScreenActivity.this, PREVIEW);
                intent.putExtra("edit_file_exist", true);
                startActivityForResult(intent, 0);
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

    /**
     * A share launch is handled once: its paths go to the movie list as a SEND.
     */
    @Override
    public void onPermissionsGranted() {
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            setIntent(new Intent(this, TopScreenActivity.class));
            Intent movieListIntent = new Intent().setClassName(this, MOVIE_LIST);
            movieListIntent.setAction(Intent.ACTION_SEND);
            movieListIntent.putStringArrayListExtra("extra_shared_file_path",
                    intent.getStringArrayListExtra("extra_shared_file_path"));
            startActivityForResult(movieListIntent, 0);
        }
    }
}
