/*
 * Runs the trim editor on top of the shared playback base. onInitialized posts a check of the
 * "trimming_dialog_show_count" preference, which may show the guide dialog. It shows a reset
 * button that puts the range view back to the full clip and reports it, and a done button with no
 * listener. The range view's callbacks then drive the player: starting a drag resets the toggle
 * and flags user seeking, and dragging moves the seek bar and the player. A commit marks unsaved
 * changes, arms done with TrimmingApplyClickListener, stores the trim range and refreshes the time
 * labels and the selected position.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.common.SelectTrimRangeView;

import app.movie.core.EditorConfig;

import edit.data.EditData;

import app.movie.ui.BasePlaybackActivity;
import app.movie.ui.TrimmingApplyClickListener;
import app.movie.ui.TrimmingDialogClickListener;

import app.album.EditRangeFragment;
import app.album.TrackingPreviewFragment;

/**
 * Trimming Activity
 */
public class TrimmingActivity extends BasePlaybackActivity implements EditRangeFragment.TrimRangeListener,
        SelectTrimRangeView.TrimRangeListener {
    /**
     * Shows the trimming guide dialog with its "do not show again" check box.
     */
    private void showTrimmingDialog() {
        // Uses the same frame_dialog layout as the tracking guide; the check box goes to
        // TrimmingDialogClickListener, which handles the proceed button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.frame_dialog, null);
        CheckBox frameDialogCheckBox = dialogView.findViewById(R.id.checkBoxNoShowDialog);
        builder.setView(dialogView);
        builder.setMessage(R.string.trimming_frame_dialog_text);
        TrimmingDialogClickListener listener = new TrimmingDialogClickListener(this, frameDialogCheckBox);
        builder.setPositiveButton(R.string.dialog_proceed, listener);
        builder.create().show();
    }

    @Override
    public final EditorConfig.EditTool getPlayMode() {
        return EditorConfig.EditTool.TRIM;
    }

    @Override
    public final void onInitialized() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // The preference defaults to false, so the guide shows on every start until that
                // key is set true.
                if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("trimming_dialog_show_count", false)) {
                    showTrimmingDialog();
                }
            }
        });

        // Set up reset button
        resetButton.setVisibility(View.VISIBLE);
        // Reset sets the full 0 to 1 range, then reports leftProgress and rightProgress scaled by
        // timeMax and truncated to long, as a commit would.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditRangeFragment fragment = controlsFragment;
                SelectTrimRangeView rangeView = fragment.selectRangeView;
                // With no range view the reset tap does nothing.
                if (rangeView != null) {
                    rangeView.setLeftProgress(0.0f);
                    fragment.selectRangeView.setRightProgress(1.0f);
                    SelectTrimRangeView trimRangeView = fragment.selectRangeView;
                    SelectTrimRangeView.TrimRangeListener listener = trimRangeView.listener;
                    if (listener != null) {
                        float max = trimRangeView.timeMax;
                        // The (long) casts truncate; after reset left is 0 and right is 1, so a
                        // timeMax of 12000.0 reports (0, 12000).
                        listener.onRangeCommitted((long) (trimRangeView.leftProgress * max),
                                (long) (trimRangeView.rightProgress * max));
                    }
                }
            }
        });

        // Set up done button
        doneButton.setVisibility(View.VISIBLE);
        // Done stays inert until onRangeCommitted gives it TrimmingApplyClickListener.
        doneButton.setOnClickListener(null);
    }

    @Override
    public final void onPlayerReady() {
        controlsFragment.attachEventListeners(this);
    }

    @Override
    public final void onRangeCommitted(long start, long end) {
        // Each commit rearms done and restyles it as active, even if the range did not change.
        hasUnsavedChanges = true;
        doneButton.setBackground(getDrawable(R.drawable.round_button));
        TextView finishText = doneButton.findViewById(R.id.text);
        finishText.setTextColor(getColor(R.color.color_FFFFFF));
        doneButton.setOnClickListener(new TrimmingApplyClickListener(this));

        EditData.ClipFile clipFile = EditData.getInstance(getApplicationContext())
                .getClipFiles().get(currentIndex);
        TrackingPreviewFragment preview = playerFragment;
        if (preview != null) {
            EditData.EditRange editRange = preview.movieConfig;

            // Updates trimming range
            if (start == end) {
                editRange.trimRange.start = 0L;
                editRange.trimRange.end = clipFile.durationMs;
            } else {
                editRange.trimRange.start = start;
                editRange.trimRange.end = end;
            }

            // Update model
            preview.setMovieConfig(editRange);

            // Update time label
            long trimmedDuration = editRange.trimRange.end - editRange.trimRange.start;
            controlsFragment.updateTimeLabels(trimmedDuration, clipFile.durationMs);

            // The preview is reselected at the seek bar's current progress so it shows the new
            // range.
            playerFragment.selectMovie(controlsFragment.seekBar.getProgress());
        }
    }

    @Override
    public final void onRangeDragging(long currentPos) {
        // The seek bar holds int progress, so the long position is cast down.
        controlsFragment.seekBar.setProgress((int) currentPos);
        if (playerFragment != null) {
            playerFragment.seekTo(currentPos);
        }
    }

    @Override
    public final void onRangeDragStarted(long startTime) {
        controlsFragment.resetToggle();
        // Set true here; nothing in this class sets it back.
        controlsFragment.userSeeking = true;
        if (playerFragment != null) {
            playerFragment.onSeekStarted((int) startTime);
        }
    }
}
