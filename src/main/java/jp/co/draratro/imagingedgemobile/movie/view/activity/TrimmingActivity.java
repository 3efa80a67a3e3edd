package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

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
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.frame_dialog, null);
        CheckBox frameDialogCheckBox = dialogView.findViewById(R.id.checkBoxNoShowDialog);
        AlertController.b_2 params = builder.a;
        params.l = dialogView;
        params.f = params.a.getText(R.string.trimming_frame_dialog_text);
        TrimmingDialogClickListener listener = new TrimmingDialogClickListener(this, frameDialogCheckBox);
        params.g = params.a.getText(R.string.dialog_proceed);
        params.h = listener;
        builder.a().show();
    }

    @Override
    public final EditorConfig.PlayMode getPlayMode() {
        return EditorConfig.PlayMode.TRIM;
    }

    /**
     * The guide dialog is deferred to the view queue and skipped once "trimming_dialog_show_count"
     * is true.
     */
    @Override
    public final void onInitialized() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("trimming_dialog_show_count", false)) {
                    showTrimmingDialog();
                }
            }
        });

        // Set up reset button
        resetButton.setVisibility(View.VISIBLE);
        // Reset sets the full 0 to 1 range, then reports leftValue and rightValue scaled by
        // maxValue and truncated to long, as a commit would.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditRangeFragment fragment = editRangeFragment;
                SelectTrimRangeView rangeView = fragment.trimRangeView;
                if (rangeView != null) {
                    rangeView.setLeftProgress(0.0f);
                    fragment.trimRangeView.setRightProgress(1.0f);
                    SelectTrimRangeView trimRangeView = fragment.trimRangeView;
                    SelectTrimRangeView.TrimRangeListener listener = trimRangeView.listener;
                    if (listener != null) {
                        float max = trimRangeView.maxValue;
                        listener.onRangeCommitted((long) (trimRangeView.leftValue * max),
                                (long) (trimRangeView.rightValue * max));
                    }
                }
            }
        });

        // Set up done button
        doneButton.setVisibility(View.VISIBLE);
        // Done does nothing until the first commit sets TrimmingApplyClickListener.
        doneButton.setOnClickListener(null);
    }

    @Override
    public final void onPlayerReady() {
        editRangeFragment.attachEventListeners(this);
    }

    @Override
    public final void onRangeCommitted(long start, long end) {
        // Any commit marks the edit as modified and turns on done.
        isModified = true;
        doneButton.setBackground(getDrawable(R.drawable.round_button));
        TextView finishText = doneButton.findViewById(R.id.text);
        finishText.setTextColor(getColor(R.color.color_FFFFFF));
        doneButton.setOnClickListener(new TrimmingApplyClickListener(this));

        EditData.ClipFile clipFile = (EditData.ClipFile) EditData.getInstance(getApplicationContext())
                .getClipFiles().get(currentIndex);
        TrackingPreviewFragment preview = previewFragment;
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
            long currentPosition = editRange.trimRange.end - editRange.trimRange.start;
            editRangeFragment.updateTimeLabels(currentPosition, clipFile.durationMs);

            previewFragment.selectMovie(editRangeFragment.seekBar.getProgress());
        }
    }

    @Override
    public final void onRangeDragging(long currentPos) {
        // Cast to int; positions beyond the int range wrap.
        editRangeFragment.seekBar.setProgress((int) currentPos);
        if (previewFragment != null) {
            previewFragment.seekTo(currentPos);
        }
    }

    /**
     * Resets the toggle and marks a user seek before jumping to the drag start.
     */
    @Override
    public final void onRangeDragStarted(long startTime) {
        editRangeFragment.resetToggle();
        editRangeFragment.userSeeking = true;
        if (previewFragment != null) {
            previewFragment.seekToFrame((int) startTime);
        }
    }
}
