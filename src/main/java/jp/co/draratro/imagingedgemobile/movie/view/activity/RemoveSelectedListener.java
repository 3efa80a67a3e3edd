/*
 * Runs on OK of the some-files-missing dialog shown by onResume. It puts the still-existing clips
 * in the track list, sets play order to their ids and reloads the player and seek bar. Both lists
 * were built together in play order, so item i belongs to entry i of indices.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import edit.data.EditData;

public final class RemoveSelectedListener implements DialogInterface.OnClickListener {
    public final PreviewActivity activity;
    public final List<EditData.ClipFile> items;
    public final EditData editData;
    public final List<Integer> indices;

    public RemoveSelectedListener(ArrayList<EditData.ClipFile> validFiles, ArrayList<Integer> orderList,
                                  EditData editData, PreviewActivity activity) {
        this.activity = activity;
        this.items = validFiles;
        this.editData = editData;
        this.indices = orderList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.trackListFragment.setItems(items);
        editData.setPlayOrder(indices);
        activity.playerFragment.loadMovieIndexes();
        activity.controlFragment.computeTotalDuration();
        activity.controlFragment.drawSegments();
    }
}
