/*
 * Moves a finished export into the device's shared video collection, then switches the preview
 * screen out of export mode. run reads the exported file path from the activity's exportTask and
 * picks an unused .mp4 name in the movies directory. It inserts a MediaStore row for that name,
 * which is pending on API 29 and later, copies the bytes through the row's file descriptor, and
 * deletes the source. If any step fails, it deletes the source, removes a leftover pending row and
 * calls the presenter's onExportFailed. On success it records savedFilePath, requests a media
 * scan, restores the toolbars, panels and controls, and opens ExportPreviewActivity.
 */
package app.movie.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

import util.FragmentTransactions;
import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.view.activity.ExportFailureListener;
import jp.co.draratro.imagingedgemobile.movie.view.activity.ExportPreviewActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;
import util.FileNameUtils;
import logging.Logger;
import app.movie.core.FilePaths;
import app.movie.core.SdkVersion;
import media.MediaStoreHelper;
import media.StorageUtils;

public final class MediaExportTask implements Runnable {

    /**
     * Supplies the PreviewActivity whose fields run reads and writes, and the onExportFailed
     * callback that the failure path calls.
     */
    public final ExportFailureListener presenter;

    public MediaExportTask(ExportFailureListener presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {

        // Set before any file work; its value is later copied into controlFragment.canSeek once
        // the move succeeds.
        presenter.previewActivity.isPreviewMode = true;
        PreviewActivity activity = presenter.previewActivity;
        File source = new File(activity.exportTask.videoOutput);
        File directory = new File(FilePaths.moviesAddOnDir);
        // A failed mkdirs is only logged, and execution continues with the same directory.
        if (!directory.exists() && !directory.mkdirs()) {
            Logger.error("make directory failed.");
        }
        String name = source.getName();
        File destination = new File(directory, FileNameUtils.appendExtension(name, ".mp4"));
        // Append a numeric suffix until the file name is free.
        int index = 0;
        // The first candidate comes from appendExtension. Later candidates use the raw name plus a
        // three-digit index, so for the name "clip" the loop tries clip000.mp4, then clip001.mp4,
        // and stops at the first that does not exist.
        while (destination.exists()) {
            destination = new File(directory,
                    name + String.format(Locale.getDefault(), "%03d", index) + ".mp4");
            index++;
        }

        // Register the destination in the MediaStore (pending on Android 10 and later).
        String absolutePath = destination.getAbsolutePath();
        // The collection URI is chosen by the volume that holds the path. A null result skips the
        // insert, so uri stays null and the failure path runs.
        Uri contentUri = MediaStore.Video.Media.getContentUri(StorageUtils.getVolumeName(absolutePath));
        Uri uri;
        if (contentUri == null) {
            Logger.debug("Invalid filePath: " + absolutePath);
            uri = null;
        } else {
            ContentValues values = new ContentValues();
            // On API 29 and later the row is described by relative path and display name, and
            // is_pending=1 keeps it hidden until the copy completes. Older versions pass the
            // absolute path in _data instead.
            if (SdkVersion.isSdkAtLeast(29)) {
                values.put("relative_path", StorageUtils.getRelativePath(absolutePath));
                values.put("_display_name",
                        TextUtils.isEmpty(absolutePath) ? null : new File(absolutePath).getName());
                values.put("mime_type", "video/mp4");
                values.put("is_pending", 1);
            } else {
                values.put("_data", absolutePath);
                values.put("mime_type", "video/mp4");
            }
            try {
                // insert can return null or throw. Either way uri ends up null and the copy step
                // is skipped.
                uri = ColloApplication.instance.getContentResolver().insert(contentUri, values);
                if (uri == null) {
                    Logger.debug("Failed to insert: " + absolutePath);
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                Logger.error(e.toString());
                uri = null;
            }
            Logger.debug("filePath: " + absolutePath + ", pending: true, uri: " + uri);
        }

        // Copy the exported file into the MediaStore entry and remove the original.
        boolean moved = false;
        if (uri != null) {
            ContentResolver contentResolver = ColloApplication.instance.getContentResolver();
            // The channels and the descriptor close automatically even when the copy throws. A
            // NullPointerException, such as one from a null descriptor, is handled like an I/O
            // error and leaves moved false.
            try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "w");
                 FileChannel output = new FileOutputStream(descriptor.getFileDescriptor()).getChannel();
                 FileChannel input = new FileInputStream(source).getChannel()) {
                long size = input.size();
                // transferTo moves at most about 2 GiB per call, so it is repeated until every
                // byte is copied. A call that moves nothing counts as a failed copy.
                long copied = 0L;
                long count;
                // The loop ends when copied reaches size or a call returns 0. An empty source has
                // size 0, so the loop never runs and copied == size counts as success.
                while (copied < size && (count = input.transferTo(copied, size - copied, output)) > 0) {
                    copied += count;
                }
                if (copied == size) {
                    if (SdkVersion.isSdkAtLeast(29)) {
                        // Pending is cleared only after every byte is written, so the entry
                        // becomes visible only as a complete file.
                        MediaStoreHelper.markNotPending(uri);
                    }
                    // A failed delete of the source is only logged and does not undo the
                    // successful move.
                    if (!source.exists()) {
                        Logger.debug("file not exist.");
                    } else if (!source.delete()) {
                        Logger.debug("file delete failed.");
                    }
                    moved = true;
                } else {
                    Logger.error("copy file failed.");
                }
            } catch (IOException | NullPointerException e) {
                Logger.error(e.toString());
            }
        } else {
            Logger.error("move file failed.");
        }

        // The source is deleted on failure too. On API 29 and later, a pending row found at the
        // destination path, such as one inserted before a failed copy, is deleted.
        if (!moved) {
            if (!source.exists()) {
                Logger.debug("file not exist.");
            } else if (!source.delete()) {
                Logger.debug("file delete failed.");
            }
            String destinationPath = destination.getAbsolutePath();
            if (SdkVersion.isSdkAtLeast(29)) {
                Uri pendingUri = MediaStoreHelper.getMediaUri(destinationPath, true);
                if (pendingUri != null) {
                    try {
                        Logger.debug("filePath: " + destinationPath + ", deletedRows: "
                                + ColloApplication.instance.getContentResolver().delete(pendingUri, null, null));
                    } catch (IllegalArgumentException e) {
                        Logger.warn(e.toString());
                    }
                }
            }
            // The early return keeps every success-only UI change below from running after a
            // failure.
            presenter.onExportFailed();
            return;
        }

        // Set first because both the media scan and the intent extra read it.
        activity.savedFilePath = destination.getAbsolutePath();
        // The callback is null, so the scan request is not awaited.
        MediaScannerConnection.scanFile(activity, new String[]{activity.savedFilePath}, new String[]{"video/mp4"}, null);
        activity.playerFragment.showPreviewSurface();
        // Copies the true value set at the start of run.
        activity.controlFragment.canSeek = activity.isPreviewMode;
        androidx.fragment.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = FragmentTransactions.beginTransaction(fragmentManager, fragmentManager);
        transaction.remove(activity.exportProgressFragment);
        // commitAllowingStateLoss lets the removal go through even after the activity's state has
        // been saved, though the change may be lost if that state is restored.
        transaction.commitAllowingStateLoss();
        activity.secondaryToolbar.setVisibility(View.VISIBLE);
        activity.panelContainer.setVisibility(View.VISIBLE);
        activity.primaryToolbar.setNavigationIcon(2131623983);
        activity.primaryToolbar.setNavigationContentDescription(2131820699);
        activity.exportButton.setVisibility(View.VISIBLE);
        activity.controlFragment.getView().setVisibility(View.VISIBLE);
        Intent intent = new Intent(activity, ExportPreviewActivity.class);
        intent.putExtra("EXPORT_PATH", activity.savedFilePath);
        // Request code 3 marks the result that comes back from ExportPreviewActivity.
        activity.startActivityForResult(intent, 3);
    }
}
