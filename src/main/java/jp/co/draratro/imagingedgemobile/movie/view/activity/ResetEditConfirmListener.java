/*
 * Undoes every edit once the reset dialog is confirmed. Trim, speed and tracking actions are each
 * reissued in their reset form, and tracking files are deleted. Each clip with a viewpoint gets
 * the identity quaternion, rotation 0 and crop scale 1.2927563. The player fragment and preview
 * view then receive the same values, and the seek bar is redrawn.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import edit.data.EditData;
import app.album.TrackingPreviewFragment;
import util.FragmentTransactions;
import logging.Logger;

public final class ResetEditConfirmListener implements DialogInterface.OnClickListener {
    public final OverflowMenuItemListener owner;

    public ResetEditConfirmListener(OverflowMenuItemListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        EditData editData = EditData.getInstance(owner.owner.activity.getApplicationContext());
        // trim
        for (EditData.EditOperation operation : new ArrayList<>(editData.trimActions)) {
            // Each loop walks a copy of its action list, so calls that change that list don't
            // break the loop. A trim starting at 0 is the head cut and is reissued as 0..0; any
            // other is the tail cut and is reissued as endTime..endTime, so 8000..10000 becomes
            // 10000..10000.
            if (operation.startTime == 0L) {
                // start
                editData.addTrimAction(operation.fileIndex, 0L, 0L, false);
            } else {
                // end
                long endTime = operation.endTime;
                editData.addTrimAction(operation.fileIndex, endTime, endTime, false);
            }
        }
        // speed
        for (EditData.EditOperation operation : new ArrayList<>(editData.speedActions)) {
            editData.setPlayRate(operation.fileIndex, operation.startTime, operation.endTime,
                    operation.playRate, true);
        }
        // track
        for (EditData.EditOperation operation : new ArrayList<>(editData.trackingActions)) {
            editData.addTrackingAction(operation.fileIndex, operation.startTime, operation.endTime,
                    true);
            // The tracking file is deleted after its action is reissued; a failed delete is only
            // logged.
            File deleteFile = new File(operation.trackingInfoPath);
            if (deleteFile.exists() && !deleteFile.delete()) {
                Logger.error("TrackingInfoFile delete failed.");
            }
        }
        // 視点と画角を初期値に戻す
        for (Integer playIndex : editData.playOrder) {
            int fileIndex = playIndex;
            HashMap<Integer, float[]> quaternionMap = editData.quaternionMap;
            // Only clips with a quaternion entry are reset; the three maps and the view-point JSON
            // all get the same values.
            if (quaternionMap.containsKey(fileIndex)) {
                quaternionMap.put(fileIndex, FragmentTransactions.identityQuaternion());
                editData.cropScaleMap.put(fileIndex, 1.2927563F);
                editData.rotateDegreeMap.put(fileIndex, 0.0F);
                editData.updateViewPointJson(0.0F, 1.2927563F, fileIndex, FragmentTransactions.identityQuaternion());
            }
        }
        // 画面に反映
        PreviewActivity activity = owner.owner.activity;
        // The current clip's settings are reloaded and the preview view gets the reset values
        // directly, so the display matches EditData at once.
        activity.playerFragment.loadMovieSettings(activity.currentIndex);
        TrackingPreviewFragment fragment = activity.playerFragment;
        fragment.updateModes();
        fragment.resetTrackingResult();

        fragment.previewView.setTracker(fragment.trackingResult);
        fragment.previewView.setResetViewPoint(FragmentTransactions.identityQuaternion());
        fragment.previewView.setRotateDegree(0.0F);
        fragment.previewView.setResetFov(1.2927563F);
        fragment.previewView.renderer.gyroData.viewPointer(0.0, 0.0, 0.0, 1.0);
        fragment.previewView.requestRender();

        // シークバーの表示更新
        activity.controlFragment.computeTotalDuration();
        activity.controlFragment.drawSegments();
    }
}
