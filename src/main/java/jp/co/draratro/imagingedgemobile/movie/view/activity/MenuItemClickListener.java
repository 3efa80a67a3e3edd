/*
 * Routes the edit toolbar's add, copy and delete items, pausing playback first in each case. Add
 * opens MovieListActivity for a result, copy checks length and count limits before duplicating the
 * current clip, and delete shows a confirmation whose OK goes to DeleteConfirmListener. copy()
 * places the duplicate right after the current clip in play order and carries over its viewpoint,
 * trim, speed and tracking edits. It then refreshes the track list, seek bar and player. The
 * activity and EditData held here are shared with the listeners this class creates.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import jp.co.draratro.imagingedgemobile.movie.R;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.movie.core.FilePaths;
import app.movie.core.NamedRange;
import edit.data.EditData;
import util.FragmentTransactions;
import logging.Logger;

public final class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    public final PreviewActivity activity;
    public final EditData editData;

    public MenuItemClickListener(PreviewActivity previewActivity, EditData editData) {
        this.activity = previewActivity;
        this.editData = editData;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_movie: {
                activity.playerFragment.pauseIfPlaying();
                activity.controlsFragment.pauseControls();
                Intent intent = new Intent(activity, MovieListActivity.class);
                intent.putExtra("add_movie_flag", true);
                boolean isPortrait = FragmentTransactions.isPortrait(
                        editData.getClipFiles().get(editData.playOrder.get(0)).width);
                intent.putExtra("is_portrait", isPortrait);
                intent.setAction("action_add_movie");
                // Request code 2 is the one onActivityResult handles by inserting the chosen files
                // after the current clip.
                activity.startActivityForResult(intent, 2);
                break;
            }
            case R.id.menu_copy_movie: {
                activity.playerFragment.pauseIfPlaying();
                activity.controlsFragment.pauseControls();
                // Copy
                long videoTotalTime = activity.controlFragment.totalDuration;
                long currentVideoTime = editData.getEditRange(activity.currentIndex).getPlayDuration();
                // 3600000 ms is one hour. Copying is refused when the total plus the current
                // clip's play duration would pass it: a 50-minute total with a 12-minute clip
                // gives 62 minutes.
                if (3600000L < currentVideoTime + videoTotalTime) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(R.string.msg_edit_over_hour)
                            .setPositiveButton(R.string.btn_ok, null).show();
                } else if (50 <= editData.getPlayOrder().size()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(R.string.msg_edit_max_movies)
                            .setPositiveButton(R.string.btn_ok, null).show();
                } else {
                    copy();
                }
                break;
            }
            case R.id.menu_delete_movie: {
                activity.playerFragment.pauseIfPlaying();
                activity.controlFragment.resetPlayToggle();
                // Only with two or more clips does the confirmation appear; a lone clip gets a
                // refusal message.
                if (1 < editData.getPlayOrder().size()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(R.string.msg_delete_movie_confirm);
                    alertDialog.setNegativeButton(R.string.btn_cancel, null);
                    alertDialog.setPositiveButton(R.string.btn_ok,
                            new DeleteConfirmListener(MenuItemClickListener.this));
                    alertDialog.show();
                } else {
                    // only one
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(R.string.msg_delete_only_movie)
                            .setPositiveButton(R.string.btn_ok, null).show();
                }
                break;
            }
            default:
                break;
        }
        // Returns false for every item, leaving the click unconsumed.
        return false;
    }

    // 現在のトラックを複製して直後に挿入する
    private void copy() {
        // addFiles registers the source path again as a new file; the code then takes the last
        // play-order entry as that file's id.
        EditData copyData = EditData.getInstance(activity.getApplicationContext());
        ArrayList<NamedRange> items = new ArrayList<>();
        EditData.ClipFile clipFile = copyData.getClipFiles().get(activity.currentIndex);
        if (clipFile != null) {
            String fileName = copyData.indexMap.get(activity.currentIndex);
            items.add(new NamedRange(fileName, clipFile.width, clipFile.height, null));
            copyData.addFiles(items);
        }
        // 順番
        ArrayList<Integer> orderList = copyData.getPlayOrder();
        // The new id is taken off the end and reinserted after the current clip. Example: order
        // [0, 2, 1] with new id 3 at the end and current clip 2 becomes [0, 2, 3, 1].
        int newId = orderList.remove(copyData.getPlayOrder().size() - 1);
        for (int i = 0; i < copyData.getPlayOrder().size(); i++) {
            if (activity.currentIndex == copyData.getPlayOrder().get(i)) {
                int insertPosition = i + 1;
                orderList.add(insertPosition, newId);
                break;
            }
        }
        copyData.setPlayOrder(orderList);
        HashMap<Integer, float[]> quaternionMap = copyData.quaternionMap;
        // Viewpoint, rotation and crop scale are copied only when the source has a quaternion
        // entry; the rotation and scale maps are read with the same key.
        if (quaternionMap.containsKey(activity.currentIndex)) {
            float[] quaternion = quaternionMap.get(activity.currentIndex);
            float rotationDegree = copyData.rotateDegreeMap.get(activity.currentIndex);
            float scale = copyData.cropScaleMap.get(activity.currentIndex);
            copyData.setViewPoint(rotationDegree, scale, newId, quaternion);
        }
        // 編集情報をコピー
        EditData.EditRange srcEditRange = copyData.getEditRange(activity.currentIndex);
        if (null != srcEditRange && null != clipFile) {
            EditData.TimeSpan trimSpan = srcEditRange.trimRange;
            long trimStartTime = trimSpan.start;
            // The trim is rebuilt as two cut actions: 0 to the trim start, and the trim end to the
            // clip's full duration. Example: trim 2000..8000 on a 10000 ms clip gives cuts 0..2000
            // and 8000..10000.
            copyData.addTrimAction(newId, 0L, trimStartTime, false);
            copyData.addTrimAction(newId, trimSpan.end, clipFile.durationMs, false);
            // スローモーション
            if (srcEditRange.hasSpeedRange()) {
                EditData.TimeSpan speedSpan = srcEditRange.speedRange;
                copyData.setPlayRate(newId, speedSpan.start, speedSpan.end, srcEditRange.playRate, false);
            }
            // トラッキング
            if (srcEditRange.hasTrackingRange()) {
                EditData.TimeSpan trackingSpan = srcEditRange.trackingRange;
                copyData.addTrackingAction(newId, trackingSpan.start, trackingSpan.end, false);

                File srcTrackingFile = new File(srcEditRange.trackingFilePath);
                // Each clip id gets its own tracking file, at the path FilePaths derives from the
                // id.
                String trackingInfoFileName = FilePaths.getTrackingPath(activity, newId);
                if (srcTrackingFile.exists() && srcTrackingFile.exists() && !srcTrackingFile.isDirectory()) {
                    File dstTrackingFile = new File(trackingInfoFileName);
                    // transferFrom copies the source's full size in one call; try-with-resources
                    // closes both channels even when the copy throws.
                    try (FileChannel input = new FileInputStream(srcTrackingFile).getChannel();
                         FileChannel output = new FileOutputStream(dstTrackingFile).getChannel()) {
                        output.transferFrom(input, 0L, input.size());
                    } catch (IOException e) {
                        Logger.error("IOException detected.");
                    }

                    // ファイルのコピーに成功したかどうかをチェック
                    if (srcTrackingFile.length() != dstTrackingFile.length()) {
                        Logger.error("TrackingInfoFile copy failed.");
                        // The copy keeps no tracking range without its whole file.
                        copyData.addTrackingAction(newId, trackingSpan.start, trackingSpan.end, true);
                    }
                }
            }
        }
        EditData.ClipFile copiedClip;
        try {
            // The source's ClipFile is cloned and stored under newId, with its index changed to
            // newId.
            copiedClip = copyData.getClipFiles().get(activity.currentIndex).clone();
        } catch (CloneNotSupportedException e) {
            Logger.error("Clone failed.");
            copiedClip = null;
        }
        copiedClip.index = newId;
        copyData.clipFiles.put(newId, copiedClip);

        List<EditData.ClipFile> clipList = new ArrayList<>();
        // The track list is rebuilt in play order, so the duplicate appears right after the
        // original, which stays selected.
        for (Integer index : editData.getPlayOrder()) {
            clipList.add(editData.getClipFiles().get(index));
        }
        activity.trackListFragment.setItems(clipList);
        activity.trackListFragment.selectItem(activity.currentIndex);
        // シークバーの表示更新
        activity.controlFragment.computeTotalDuration();
        activity.controlFragment.drawSegments();
        // playbutton reset
        activity.controlFragment.resetPlayToggle();
        activity.playerFragment.loadMovieIndexes();
        // Two or more clips now exist, so delete becomes available.
        activity.setDeleteMenuVisible(true);
    }
}
