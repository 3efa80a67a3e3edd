/*
 * Finishes the first load of clips on the activity's worker handler. It blocks until the activity
 * is initialised, makes the first clip in play order current, fills and selects the track list,
 * installs the loaded clip map into EditData and puts a new TrackingPreviewFragment into the
 * fragment container. It then posts RefreshViewRunnable to the UI handler to redraw the seek bar.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import jp.co.draratro.imagingedgemobile.movie.R;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Map;

import app.movie.core.EditorConfig;
import edit.data.EditData;
import app.album.TrackingPreviewFragment;
import logging.Logger;

public final class PrepareEditRunnable implements Runnable {
    public final PreviewActivity previewActivity;
    public final Map<Integer, EditData.ClipFile> clipFilesById;

    public PrepareEditRunnable(PreviewActivity activity, Map<Integer, EditData.ClipFile> clipFilesById) {
        this.previewActivity = activity;
        this.clipFilesById = clipFilesById;
    }

    @Override
    public void run() {
        // wait() releases this runnable's own monitor and returns on a notify to this same
        // instance, an interrupt or a spurious wake-up; the loop rechecks initialized each time.
        synchronized (this) {
            // 初期化が終わるまで待つ
            while (!previewActivity.initialized) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps waiting.
                    Logger.error("InterruptedException detected.");
                }
            }
            // Clearing the flag sends later onMoviesLoaded calls down the reload path instead of
            // posting another runnable.
            previewActivity.isInitialLoad = false;
            EditData editData = EditData.getInstance(previewActivity.getApplicationContext());
            previewActivity.currentIndex = editData.getPlayOrder().get(0);
            previewActivity.controlFragment.currentIndex = previewActivity.currentIndex;
            previewActivity.controlFragment.computeCurrentOffset();

            ArrayList<EditData.ClipFile> clips = new ArrayList<>();
            for (Integer index : editData.getPlayOrder()) {
                // Track list order follows play order, with each id looked up in the loaded map.
                clips.add(clipFilesById.get(index));
            }
            previewActivity.trackListFragment.setItems(clips);

            // The loaded map replaces EditData.clipFiles outright; later loads merge into it
            // instead.
            editData.clipFiles = clipFilesById;
            previewActivity.trackListFragment.selectItem(EditData.getInstance(previewActivity.getApplicationContext()).getPlayOrder().get(0));
            TrackingPreviewFragment playerFragment = new TrackingPreviewFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("current_activity_name", EditorConfig.EditTool.PREVIEW);
            playerFragment.setArguments(bundle);
            previewActivity.playerFragment = playerFragment;
            FragmentManager fragmentManager = previewActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, previewActivity.playerFragment);
            fragmentTransaction.show(previewActivity.playerFragment);
            fragmentTransaction.commit();

            Handler uiHandler = previewActivity.uiHandler;
            // uiHandler is null between onPause and onResume; in that case no refresh is posted.
            if (uiHandler != null) {
                uiHandler.post(new RefreshViewRunnable(PrepareEditRunnable.this));
            }
        }
    }
}
