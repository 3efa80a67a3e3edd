/*
 * Runs on OK of the some-files-missing dialog raised while loading an edit. It drops the missing
 * paths from the ranges to load and from play order, makes the first remaining clip current,
 * restarts initialisation and starts a new GyroLoadTask on what is left.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.movie.core.NamedRange;
import edit.data.EditData;
import app.gyro.GyroLoadTask;

public final class RemoveEntriesListener implements DialogInterface.OnClickListener {
    public final PreviewActivity activity;
    public final List<String> missingPaths;
    public final List<NamedRange> ranges;
    public final EditData editData;

    public RemoveEntriesListener(ArrayList<String> missingPaths, ArrayList<NamedRange> ranges, EditData editData,
                                 PreviewActivity activity) {
        this.activity = activity;
        this.missingPaths = missingPaths;
        this.ranges = ranges;
        this.editData = editData;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ranges are matched to the missing paths by name through NamedRange.findByName.
        for (String filePath : missingPaths) {
            ranges.remove(NamedRange.findByName(filePath, ranges));
        }
        ArrayList<Integer> playOrder = editData.getPlayOrder();
        for (String missingPath : missingPaths) {
            int index = -1;
            // The id is taken from the first indexMap entry whose path matches; with no match,
            // index stays -1, and the remove below then looks for -1 by value.
            for (Map.Entry<Integer, String> entry : editData.indexMap.entrySet()) {
                String filePath = entry.getValue();
                if (filePath.equals(missingPath)) {
                    index = entry.getKey();
                    break;
                }
            }
            // Integer.valueOf makes this a removal by value, not by position.
            playOrder.remove(Integer.valueOf(index));
        }
        editData.setPlayOrder(playOrder);
        int newFirstIndex = editData.getPlayOrder().get(0);
        activity.currentIndex = newFirstIndex;
        activity.startInitialization();
        activity.gyroLoadTask = new GyroLoadTask(activity,
                activity.getIntent().getBooleanExtra(
                        "edit_file_exist", false));
        activity.gyroLoadTask.execute(new List[]{ranges});
    }
}
