/*
 * Prepares the tracking screen after TrackingActivity.onInitialized posts it. It first checks
 * whether the current clip has a tracking range stored in EditData. If there is none and the
 * "frame_dialog_show_count" preference is not set, it shows the guide dialog. If there is one and
 * its file exists, it copies that file to a per-clip backup, which onBeforeExit can restore and
 * saveTrackingData deletes. Last, it hands the range flag to ShowTrackingFragment on the UI thread
 * to lay out the panel.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jp.co.draratro.imagingedgemobile.movie.R;

import logging.Logger;

import app.movie.core.FilePaths;

import edit.data.EditData;

import app.movie.ui.TrackingDialogClickListener;

class TrackingSetupTask implements Runnable {
    final TrackingActivity trackingActivity;

    TrackingSetupTask(TrackingActivity trackingActivity) {
        this.trackingActivity = trackingActivity;
    }

    @Override
    public void run() {
        boolean trackingExist = EditData.getInstance(trackingActivity.getApplicationContext())
                .getEditRange(trackingActivity.currentIndex).hasTrackingRange();
        // The preference defaults to false, so the dialog shows until TrackingDialogClickListener,
        // which gets the check box, stores true.
        if (!trackingExist && !PreferenceManager.getDefaultSharedPreferences(
                        trackingActivity.getApplicationContext())
                        .getBoolean("frame_dialog_show_count", false)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(trackingActivity);
            LayoutInflater inflater = trackingActivity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.frame_dialog, null);
            CheckBox checkbox = dialogView.findViewById(R.id.checkBoxNoShowDialog);

            builder.setView(dialogView).setMessage(R.string.tracking_frame_dialog_text)
                    .setPositiveButton(R.string.dialog_proceed, new TrackingDialogClickListener(
                            trackingActivity, checkbox)).show();
        }

        if (trackingExist) {
            // Backs up the current tracking file
            String trackingFilePath = EditData.getInstance(trackingActivity)
                    .getEditRange(trackingActivity.currentIndex).trackingFilePath;

            File trackFile = new File(trackingFilePath);
            if (trackFile.exists()) {
                // For clip index 2 the name ends in "tracking_backup_2"; FilePaths.editFileDir is
                // joined with no separator added after it.
                String newBackupFilePath = trackingActivity.getFilesDir() + File.separator
                        + FilePaths.editFileDir + "tracking_backup_" + trackingActivity.currentIndex;
                final File backupFile = new File(newBackupFilePath);
                // An older backup for the same clip is removed first; failures are only logged and
                // the copy is still tried.
                if (backupFile.exists() && !backupFile.delete()) {
                    Logger.warn("Tracking backup file delete failed  - filePath:"
                            + backupFile);
                }
                try {
                    if (!backupFile.createNewFile()) {
                        Logger.warn("BackupFile create failed.  - filePath:" + backupFile.getAbsolutePath());
                    }
                } catch (IOException e) {
                    Logger.error("IOException detected.");
                }
                // Both channels close when the block ends; a copy error is logged and setup goes
                // on with whatever backup exists.
                try (FileChannel inChannel = new FileInputStream(trackFile).getChannel();
                     FileChannel outChannel = new FileOutputStream(backupFile).getChannel()) {
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                } catch (FileNotFoundException e) {
                    Logger.error("FileNotFoundException detected.");
                } catch (IOException e) {
                    Logger.error("IOException detected.");
                }
            }
        }
        // The flag tells ShowTrackingFragment whether to hide the panel and show reset and done.
        trackingActivity.runOnUiThread(new ShowTrackingFragment(this, trackingExist));
    }
}
