/*
 * Applies the trim range chosen on the trimming screen to the shared EditData and then asks the
 * activity to confirm exit. The selection's handle fractions are scaled by the view's maximum into
 * times, and a zero-length selection widens to the whole clip. The parts outside the selection are
 * recorded as trim actions.
 */
package app.movie.ui;

import android.view.View;

import jp.co.draratro.imagingedgemobile.movie.common.SelectTrimRangeView;
import jp.co.draratro.imagingedgemobile.movie.view.activity.TrimmingActivity;
import edit.data.EditData;

public final class TrimmingApplyClickListener implements View.OnClickListener {
    public final TrimmingActivity activity;

    public TrimmingApplyClickListener(TrimmingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int currentIndex = activity.currentIndex;
        EditData.TimeSpan selectRange = new EditData.TimeSpan();
        SelectTrimRangeView selectRangeView = activity.controlsFragment.selectRangeView;
        if (selectRangeView != null) {
            // A handle fraction times the maximum gives a time; for example, a left progress of
            // 0.25 with a maximum of 10000 gives a start of 2500.
            selectRange.start = Math.round(activity.controlsFragment.selectRangeView.getLeftProgress() * activity.controlsFragment.selectRangeView.getMax());
            selectRange.end = Math.round(activity.controlsFragment.selectRangeView.getRightProgress() * activity.controlsFragment.selectRangeView.getMax());
        }
        final EditData editData = EditData.getInstance(activity);
        EditData.ClipFile clipFile = editData.getClipFiles().get(currentIndex);
        EditData.TimeSpan trimTimeSpan = editData.getTrimRanges().get(currentIndex);
        // Equal ends, such as 4000 and 4000, become a range from 0 to the clip's durationMs.
        if (selectRange.end - selectRange.start == 0L) {
            selectRange.start = 0L;
            selectRange.end = clipFile.durationMs;
        }
        // Only when both ends differ from the stored trim are the earlier outer pieces added first
        // with the last argument true; the new outer pieces are always added with false.
        if (selectRange.start != trimTimeSpan.start && selectRange.end != trimTimeSpan.end) {
            editData.addTrimAction(clipFile.index, 0L, trimTimeSpan.start, true);
            editData.addTrimAction(clipFile.index, trimTimeSpan.end, clipFile.durationMs, true);
        }
        editData.addTrimAction(clipFile.index, 0L, selectRange.start, false);
        editData.addTrimAction(clipFile.index, selectRange.end, clipFile.durationMs, false);
        activity.confirmExit(true);
    }
}
