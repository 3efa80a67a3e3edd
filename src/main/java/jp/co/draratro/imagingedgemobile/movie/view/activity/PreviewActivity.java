/*
 * The editor's preview screen. isFileCheckRequired takes clips from an ACTION_EDIT share, a saved
 * edit or the selection passed in, checks them and starts a GyroLoadTask. onMoviesLoaded then
 * either hands the first load to PrepareEditRunnable or fills placeholder thumbnails for clips
 * added later through onActivityResult; trim, speed and frame tools are launched for a result and
 * return control the same way. startExport estimates the needed storage, switches the UI to export
 * mode and starts separate audio and video encoding threads sharing one ExportTask and muxer, and
 * resumePreview or onExportCancelled later restore the preview. Listeners in the same package
 * drive the toolbar, menus and dialogs by reading this class's public fields directly.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import jp.co.draratro.imagingedgemobile.movie.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import util.CollectionUtils;
import app.movie.core.EditorConfig;
import app.movie.core.FilePaths;
import app.movie.core.GyroMetaReader;
import app.movie.core.HomeKeyReceiver;
import app.movie.core.NamedRange;
import app.movie.core.AppCleaner;
import app.video.ProgressDialogFragment;
import edit.data.EditData;
import app.album.ButtonPanelFragment;
import app.album.PlaceholderFragment;
import app.album.ThumbnailAdapter;
import app.album.ThumbnailFragment;
import app.album.TrackingPreviewFragment;
import app.video.export.AudioRangeExporter;
import app.video.export.ExportTask;
import app.video.export.VideoExportTask;
import util.FragmentTransactions;
import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.gyro.GyroData;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewRenderer;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewSurfaceView;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewUpdateTask;
import app.gyro.GyroLoadTask;
import logging.Logger;
import media.MediaStoreHelper;
import media.StorageUtils;
import playback.PlaybackController;
import app.movie.ui.AbstractPreviewFragmentActivity;
import app.movie.ui.PreviewCancelListener;
import app.movie.ui.PreviewDialogClickListener;
import app.movie.ui.PreviewDismissListener;
import app.movie.ui.PreviewReloadCancelListener;
import app.movie.ui.PreviewOkClickListener;
import app.movie.ui.PreviewHighResClickListener;
import app.movie.ui.PreviewExportCancelListener;
import app.movie.ui.PreviewHighBitrateClickListener;

public class PreviewActivity extends AbstractPreviewFragmentActivity
        implements ButtonPanelFragment.ButtonPanelCallbacks, GyroLoadTask.ResultListener,
        ProgressDialogFragment.ConfirmListener, HomeKeyReceiver.HomeKeyCallback {

    public static final int INDEX_NONE = 0;
    public ButtonPanelFragment toolPanelFragment;
    public PlaceholderFragment placeholderFragment;
    /**
     * Set by the export options path in onInitialized. resumePreview and onExportCancelled
     * dereference it and its videoOutput, so they expect an export attempt to have set it.
     */
    public ExportTask exportTask;
    public ProgressDialogFragment exportProgressFragment;
    public long savedPlaybackTime; // 書き出し時に保存
    public String savedFilePath;
    public ImageButton exportButton;
    public AlertDialog activeDialog;
    /**
     * Set first in onDestroy; onMoviesLoaded ignores results that arrive afterwards.
     */
    public boolean isDestroyed = false;
    /**
     * True until PrepareEditRunnable runs; it decides which branch of onMoviesLoaded handles a
     * finished load: the first load or clips added later.
     */
    public boolean isInitialLoad = true;
    /**
     * False while exporting. Back, the trim, speed and frame tools and resumePreview check it, and
     * controlFragment.canSeek is copied from it.
     */
    public boolean isPreviewMode = true;
    public boolean isResumeRestored = true; // 書き出し完了後preview復帰時にfalse
    /**
     * Registered for ACTION_CLOSE_SYSTEM_DIALOGS in onResume and unregistered in onPause.
     */
    public HomeKeyReceiver closeDialogReceiver = null;
    /**
     * Replaced in onResume and set to null in onPause, with its pending posts removed;
     * PrepareEditRunnable checks it for null before posting.
     */
    public Handler uiHandler = new Handler();
    /**
     * This flag and isHighResAllowed are recomputed from the stored encoder limits each time the
     * export options dialog opens.
     */
    public boolean isHighBitrateAllowed = true;
    public boolean isHighResAllowed = true;
    /**
     * Cleared at the end of isFileCheckRequired; onResume rechecks file existence only once it is
     * false.
     */
    public boolean isFirstStart = true;

    /**
     * Shared exit for the load error dialog: clears the edit data, sets result code 4 and
     * finishes.
     */
    public static void resetAndFinish(PreviewActivity activity) {
        EditData.reset(activity);
        activity.setResult(4);
        activity.finish();
    }

    /**
     * Shown when an export fails; PreviewDismissListener handles OK.
     */
    public static void showExportErrorDialog(PreviewActivity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage(R.string.msg_export_failed);
        alertDialog.setPositiveButton(R.string.btn_ok, new PreviewDismissListener(activity));
        alertDialog.create().show();
    }

    // Checks the free storage against an estimated output size, then starts the audio and video export threads
    public static void startExport(PreviewActivity activity, int sizeType) {
        // Required bytes = whole seconds of total duration × bytesPerSecond for the sizeType ×
        // 2.2. Example: 60500 ms at sizeType 0 gives 60 × 2016000 × 2.2 = 266,112,000 bytes; the
        // integer division drops the half second.
        int bytesPerSecond = sizeType == 0 ? 2016000 : 1016000;
        long requiredBytes = (long) (activity.controlFragment.totalDuration / 1000L * bytesPerSecond * 2.2F);
        long freeBytes = AppCleaner.getAvailableSpace();
        File exportFile = null;
        // The shortage is recomputed from a second free-space reading and shown in decimal
        // gigabytes in place of the message's XX, formatted %5.2f: 1,500,000,000 bytes shows as
        // 1.50 padded to five characters.
        if (requiredBytes > freeBytes) {
            long shortage = requiredBytes - AppCleaner.getAvailableSpace();
            String message = String.format(activity.getString(R.string.msg_storage_shortage).replace("XX", "%5.2f"),
                    Float.valueOf(shortage / 1000.0F / 1000.0F / 1000.0F));
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setMessage(message);
            alertDialog.setNegativeButton(R.string.btn_ok, null).create().show();
        } else {
            // Entering export mode: isResumeRestored is set true here and cleared again by
            // resumePreview, and the renderer is asked for a snapshot before playback stops.
            activity.isResumeRestored = true;
            activity.isPreviewMode = false;
            PreviewSurfaceView previewView = activity.playerFragment.previewView;
            PreviewRenderer renderer = previewView.renderer;
            if (renderer != null) {
                renderer.snapshotRequested = true;
                previewView.requestRender();
            }
            View seekBarView = activity.controlFragment.seekBar;
            if (seekBarView != null) {
                seekBarView.setEnabled(false);
            }
            // Saved so the export-finished path in onResume can restore the position through
            // pendingTime.
            activity.savedPlaybackTime = activity.playerFragment.currentPlaybackTime();
            PlaybackController playbackController = activity.playerFragment.player;
            if (playbackController != null) {
                playbackController.stop();
            }
            // isPreviewMode is now false, so the seek bar can't be dragged during export.
            activity.controlFragment.canSeek = activity.isPreviewMode;
            // The toolbars, export button, tool panel and control view are hidden here;
            // resumePreview and onExportCancelled show each of them again.
            activity.secondaryToolbar.setVisibility(View.GONE);
            activity.primaryToolbar.setTitle(null);
            activity.primaryToolbar.setNavigationIcon(null);
            activity.exportButton.setVisibility(View.INVISIBLE);
            activity.panelContainer.setVisibility(View.GONE);
            // The progress fragment is kept in exportProgressFragment; resumePreview and
            // onExportCancelled remove it through that field.
            ProgressDialogFragment progressFragment = new ProgressDialogFragment();
            progressFragment.setArguments(new Bundle());
            activity.exportProgressFragment = progressFragment;
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = FragmentTransactions.beginTransaction(fragmentManager, fragmentManager);
            transaction.add(R.id.edit_export_progress, activity.exportProgressFragment, null);
            transaction.show(activity.exportProgressFragment);
            transaction.commit();
            activity.controlFragment.getView().setVisibility(View.GONE);

            // 一時フォルダを空にする
            File tempDir = new File(FilePaths.externalCacheDir);
            // Only files directly inside the folder are deleted, and each failure is just logged;
            // a missing folder is created instead.
            if (tempDir.exists()) {
                if (tempDir.isDirectory()) {
                    File[] files = tempDir.listFiles();
                    if (files != null) {
                        for (File child : files) {
                            if (!child.delete()) {
                                Logger.error("delete files failed.");
                            }
                        }
                    }
                }
            } else if (!tempDir.mkdirs()) {
                Logger.error("make directory failed.");
            }

            // exportTask is created only by the export dialog path in setupViews. When it is
            // null, the UI still switches to export mode but no encoding starts.
            if (activity.exportTask != null) {
                EditData editData = EditData.getInstance(activity.getApplicationContext());
                ExportTask exportTask = activity.exportTask;
                ExportFailureListener listener = new ExportFailureListener(activity);
                ProgressDialogFragment progressDialog = activity.exportProgressFragment;
                long totalDuration = activity.controlFragment.totalDuration;
                TreeMap<Integer, EditData.ClipFile> clipFiles = editData.getClipFiles();
                ArrayList<Integer> playOrder = editData.getPlayOrder();
                String tempDirPath = FilePaths.externalCacheDir;
                // The output file is named by the local time to the minute, a 12-digit timestamp
                // with no extension, and is placed in the same temp folder that was just emptied.
                DateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
                Calendar calendar = new GregorianCalendar();
                File outputDir = new File(tempDirPath);
                if ((outputDir.exists() || outputDir.mkdirs()) && outputDir.canWrite()) {
                    File outputFile = new File(outputDir, format.format(calendar.getTime()));
                    // A file that already exists isn't reused: exportFile stays null and the
                    // export fails below, as it also does when createNewFile returns false or
                    // throws.
                    if (!outputFile.exists()) {
                        try {
                            if (outputFile.createNewFile()) {
                                exportFile = outputFile;
                            }
                        } catch (IOException e) {
                            Logger.error("create export file error : " + e);
                        }
                    }
                }
                // Without an output file (the temp folder can't be written) there is nothing to
                // export into: the export fails here.
                if (exportFile == null) {
                    listener.onExportFailed();
                    return;
                }
                // The output path and failure listener go onto the shared ExportTask; the failure
                // checks below read the listener back, and the muxer below is opened on the path.
                exportTask.videoOutput = exportFile.getAbsolutePath();
                exportTask.listener = listener;
                // Ranges from an earlier run are cleared before being refilled, so list position i
                // always matches play-order position i.
                ArrayList trimRanges = exportTask.trimRanges;
                if (trimRanges != null) {
                    trimRanges.clear();
                }
                HashMap speedRanges = exportTask.speedRanges;
                if (speedRanges != null) {
                    speedRanges.clear();
                }
                ArrayList<Integer> orders = editData.getPlayOrder();
                // One TrimRange per play-order position, with times converted from ms to µs. The
                // play time runs from the trim start to the speed range's end when a speed range
                // overlaps, otherwise to the trim end, as measured by getDurationBetween. Example:
                // trim 1000..5000 ms becomes 1,000,000..5,000,000 µs.
                for (int i = 0; i < orders.size(); i++) {
                    EditData.EditRange editRange = editData.getEditRange(orders.get(i));
                    boolean speedApplied = editRange.overlapsSpeedRange();
                    EditData.TimeSpan trimRange = editRange.trimRange;
                    long playTime;
                    if (speedApplied) {
                        playTime = editRange.getDurationBetween(trimRange.start, editRange.speedRange.end);
                    } else {
                        playTime = editRange.getDurationBetween(trimRange.start, trimRange.end);
                    }
                    long playTimeUs = playTime * 1000L;
                    trimRanges.add(i, new ExportTask.TrimRange(trimRange.start * 1000L, trimRange.end * 1000L, playTimeUs));
                    if (editRange.overlapsSpeedRange()) {
                        EditData.TimeSpan speedRange = editRange.speedRange;
                        // Speed ranges are keyed by play-order position and carry the rate times
                        // 100, so 0.5 becomes 50.
                        speedRanges.put(i, new ExportTask.SpeedRange(speedRange.start * 1000L, speedRange.end * 1000L,
                                editRange.playRate * 100.0F));
                    }
                }

                // 音声の取得元を決める
                boolean hasConvertedClip = false;
                EditData.ClipFile originalClip = null;
                EditData.ClipFile convertedClip = null;
                // When any clip has valid current gyro data, audio comes from the path given by
                // getCurrentXmlData on the last such clip in play order. Otherwise every clip is
                // an original, and the last one's uri is used.
                for (int i = 0; i < playOrder.size(); i++) {
                    EditData.ClipFile clip = clipFiles.get(playOrder.get(i));
                    if (clip.gyroData.isCurrentValid()) {
                        hasConvertedClip = true;
                        convertedClip = clip;
                    } else {
                        originalClip = clip;
                    }
                }
                // audioUri is either a file uri built from that path or the clip's stored uri; the
                // context form of setDataSource below accepts both.
                Uri audioUri;
                if (hasConvertedClip) {
                    audioUri = Uri.fromFile(new File(convertedClip.gyroData.getCurrentXmlData()));
                } else {
                    audioUri = originalClip.uri;
                }
                MediaExtractor extractor;
                try {
                    extractor = new MediaExtractor();
                    extractor.setDataSource(ColloApplication.instance, audioUri, null);
                } catch (IOException e) {
                    Logger.error("create audio extractor error : " + e);
                    ExportTask.Listener exportListener = exportTask.listener;
                    if (exportListener != null) {
                        ((ExportFailureListener) exportListener).onExportFailed();
                    }
                    extractor = null;
                    // The export has failed; no encoder or thread is started.
                    return;
                }
                if (extractor != null) {
                    // A source with no audio track fails the export; the extractor is released
                    // before returning.
                    int audioTrack = ExportTask.findAudioTrack(extractor);
                    if (audioTrack < 0) {
                        ExportTask.Listener exportListener = exportTask.listener;
                        if (exportListener != null) {
                            ((ExportFailureListener) exportListener).onExportFailed();
                        }
                        extractor.release();
                        return;
                    } else {
                        MediaFormat trackFormat = extractor.getTrackFormat(audioTrack);
                        // getInteger throws NullPointerException when the format has no bitrate
                        // key; 128000 bps is used then.
                        try {
                            exportTask.audioBitrate = trackFormat.getInteger("bitrate");
                            Logger.info("audioBitrate = " + exportTask.audioBitrate);
                        } catch (NullPointerException e) {
                            exportTask.audioBitrate = 128000;
                        }
                        exportTask.sampleRate = trackFormat.getInteger("sample-rate");
                        Logger.info("sample = " + exportTask.sampleRate);
                        // A sample rate of 0 or less falls back to 48000 Hz, and a negative
                        // channel count falls back to 2.
                        if (exportTask.sampleRate <= 0) {
                            exportTask.sampleRate = 48000;
                        }
                        exportTask.channelCount = trackFormat.getInteger("channel-count");
                        Logger.info("channel = " + exportTask.channelCount);
                        if (exportTask.channelCount < 0) {
                            exportTask.channelCount = 2;
                        }
                        extractor.release();
                    }
                }

                // 音声エンコード
                TreeMap<Integer, EditData.ClipFile> audioClipFiles = editData.getClipFiles();
                ArrayList<Integer> audioPlayOrder = editData.getPlayOrder();
                // An AAC encoder (audio/mp4a-latm) is configured from the source's sample rate,
                // channel count and bitrate, and started before the muxer exists. The MPEG-4 muxer
                // on the output path is kept on exportTask, which both encoding threads receive;
                // AudioRangeExporter then runs on its own thread.
                MediaCodecList audioCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", exportTask.sampleRate,
                        exportTask.channelCount);
                audioFormat.setInteger("bitrate", exportTask.audioBitrate);
                audioFormat.setInteger("aac-profile", 5);
                try {
                    MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                    codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    codec.start();
                    exportTask.audioEncoder = codec;
                    exportTask.muxer = new MediaMuxer(exportTask.videoOutput,
                            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    new Thread(new AudioRangeExporter(exportTask, audioPlayOrder, audioClipFiles, editData,
                            audioCodecList)).start();
                } catch (IOException e) {
                    Logger.error("create audio encoder error : " + e);
                    ExportTask.Listener exportListener = exportTask.listener;
                    if (exportListener != null) {
                        ((ExportFailureListener) exportListener).onExportFailed();
                    }
                }

                // 映像エンコード
                TreeMap<Integer, EditData.ClipFile> videoClipFiles = editData.getClipFiles();
                ArrayList<Integer> videoPlayOrder = editData.getPlayOrder();
                HashMap quaternionMap = editData.quaternionMap;
                HashMap rotateDegreeMap = editData.rotateDegreeMap;
                HashMap cropScaleMap = editData.cropScaleMap;
                MediaCodecList videoCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                // VideoExportTask gets sizeType, the clip and play-order data, the three viewpoint
                // maps, the progress dialog and the total duration, and runs on a second thread
                // alongside the audio one.
                new Thread(new VideoExportTask(exportTask, activity, sizeType, videoClipFiles, videoPlayOrder,
                        videoCodecList, editData, quaternionMap, rotateDegreeMap, cropScaleMap, progressDialog,
                        totalDuration)).start();
            }
        }
    }

    @Override
    public int getPlayerType() {
        return 1;
    }

    @Override
    public EditorConfig.EditTool getPlayMode() {
        return EditorConfig.EditTool.PREVIEW;
    }

    /**
     * Decides whether loading may go on and starts the gyro load when it can. An ACTION_EDIT
     * intent supplies shared file paths; any other launch uses the saved edit when edit_file_exist
     * is true, or else the select_items extra. It returns false whenever a dialog takes over, and
     * true after starting a load or when editData.created is set. isFirstStart is cleared on every
     * path that reaches the end.
     */
    @Override
    public boolean isFileCheckRequired() {
        boolean result;
        boolean isExternalLaunch;
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_EDIT)) {
            EditData editData = EditData.getInstance(PreviewActivity.this.getApplicationContext());
            ArrayList<String> files = intent.getStringArrayListExtra("extra_shared_file_path");
            // No shared paths: the load error dialog ends the activity and loading stops.
            if (CollectionUtils.isNullOrEmpty(files)) {
                showLoadErrorDialog(false);
                return false;
            }
            ArrayList<NamedRange> validFiles = new ArrayList<>();
            ArrayList<Integer> orderList = new ArrayList<>();
            boolean unsupportedFile = false;
            for (String filePath : files) {
                GyroMetaReader metaReader = new GyroMetaReader(MediaStoreHelper.getMediaUri(filePath, false));
                // A file is skipped when metaReader.isMcGyroRec is false or metaReader.isHevc is
                // true.
                if (!metaReader.isMcGyroRec || metaReader.isHevc) {
                    continue;
                }
                // A 4K recording ends the scan unless the video_4k_support preference is true;
                // clips already accepted are kept and later files are not examined.
                // unsupportedFile then adds a warning dialog.
                if (metaReader.is4kRecording && !PreferenceManager
                        .getDefaultSharedPreferences(this)
                        .getBoolean("video_4k_support", false)) {
                    unsupportedFile = true;
                    break;
                }
                // A path whose descriptor can't be opened is skipped.
                int fd = StorageUtils.openFdForPath(filePath);
                if (fd < 0) {
                    continue;
                }
                // Accepted files get ids 0, 1, 2… in accepted order, so three files give the order
                // [0, 1, 2]; each NamedRange starts at offset 0, with the default orientation read
                // from its descriptor.
                orderList.add(validFiles.size());
                validFiles.add(new NamedRange(filePath, 0/* offset */, GyroData
                        .getDefaultOrientationDegree(fd)));
            }
            if (!validFiles.isEmpty()) {
                if (unsupportedFile) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(R.string.msg_some_clips_unusable)
                            .setPositiveButton(R.string.btn_ok, null)
                            .show();
                }
                // 1時間以上はNG
                for (NamedRange namedRange : validFiles) {
                    MediaPlayer mediaPlayer = MediaPlayer.create(this,
                            Uri.fromFile(new File(namedRange.name)));
                    long videoTotalTime = mediaPlayer == null ? 0L : mediaPlayer.getDuration();
                    // The player only reads the duration.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    // 3600000 ms is one hour. Each longer clip shows its own dialog whose OK
                    // finishes the activity, and loading below goes on while the dialog is open. A
                    // clip whose player can't be created counts as 0 ms.
                    if (3600000L < videoTotalTime) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setMessage(R.string.msg_edit_over_hour)
                                .setPositiveButton(R.string.btn_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                PreviewActivity.this.finish();
                                            }
                                        })
                                .show();
                    }
                }
                // Crop type comes from the last_crop_size preference, or 3 when unset.
                editData.setCropType(PreferenceManager.getDefaultSharedPreferences(this)
                        .getInt("last_crop_size", 3));
                editData.addFiles(validFiles);
                editData.setPlayOrder(orderList);
                currentIndex = editData.getPlayOrder().get(0);
                // GyroLoadTask is an AsyncTask, so this method returns before the load completes.
                gyroLoadTask = new GyroLoadTask(this, false);
                gyroLoadTask.execute(new List[]{validFiles});
                isExternalLaunch = true;
                result = true;
            } else {
                // Nothing usable: the dialog names unsupported movies when a 4K file stopped the
                // scan, and a load failure otherwise.
                showLoadErrorDialog(unsupportedFile);
                isExternalLaunch = true;
                result = false;
            }
        } else {
            result = true;
            isExternalLaunch = false;
        }
        if (!isExternalLaunch) {
            ArrayList<NamedRange> validFiles = new ArrayList<>();
            EditData editData = EditData.getInstance(PreviewActivity.this.getApplicationContext());
            // When editData.created is set, the missing-file path is taken and the result stays
            // true.
            if (editData.created) {
                showMissingFileAndFinish();
            } else if (editData.editJson.length() > 0) {
                // 『ファイルが存在しない』メッセージ表示用の配列を用意
                ArrayList<String> nonExistFiles = new ArrayList<>();
                ArrayList<String> filePaths = new ArrayList<>();
                // Resuming a saved edit: paths come from indexMap in play order, with ids that
                // have no path skipped, and are then split by whether the file exists.
                if (getIntent().getBooleanExtra("edit_file_exist", false)) {
                    ArrayList<String> filePathsAll = new ArrayList<>();
                    TreeMap<Integer, String> indexMap = editData.indexMap;
                    for (Integer index : editData.getPlayOrder()) {
                        if (indexMap.get(index) != null) {
                            filePathsAll.add(indexMap.get(index));
                        }
                    }
                    for (String path : filePathsAll) {
                        if (new File(path).exists()) {
                            filePaths.add(path);
                        } else {
                            nonExistFiles.add(path);
                        }
                    }
                    // validFiles is rebuilt in play order: each id takes the first existing path
                    // equal to its indexMap entry, with its rotation from getOrientation. An
                    // unopenable file adds nothing for that id.
                    for (Integer index : editData.getPlayOrder()) {
                        for (String filePath : filePaths) {
                            if (filePath.equals(indexMap.get(index))) {
                                int fd = StorageUtils.openFdForPath(filePath);
                                if (fd < 0) {
                                    continue;
                                }
                                validFiles
                                        .add(new NamedRange(
                                                filePath,
                                                FragmentTransactions
                                                        .toDegrees(editData
                                                                .getOrientation(index)),
                                                GyroData
                                                        .getDefaultOrientationDegree(fd)));
                                break;
                            }
                        }
                    }
                    currentIndex = editData.getPlayOrder().get(0);
                } else {
                    // Fresh selection from the previous screen: the items are added to EditData as
                    // ids 0..n-1 in the given order before their files are checked.
                    List<NamedRange> selectedItems = getIntent()
                            .getParcelableArrayListExtra("select_items");
                    validFiles.addAll(selectedItems);
                    editData.setCropType(PreferenceManager.getDefaultSharedPreferences(this)
                            .getInt("last_crop_size", 3));
                    editData.addFiles(validFiles);
                    ArrayList<Integer> orders = new ArrayList<>();
                    for (int i = 0; i < validFiles.size(); i++) {
                        orders.add(i);
                    }
                    editData.setPlayOrder(orders);
                    currentIndex = editData.getPlayOrder().get(0);
                    for (NamedRange validFile : validFiles) {
                        String validFilePath = validFile.name;
                        File file = new File(validFilePath);
                        if (!file.exists()) {
                            nonExistFiles.add(file.getAbsolutePath());
                        } else {
                            filePaths.add(validFilePath);
                        }
                    }
                }
                // 存在しないファイルの処理
                if (nonExistFiles.size() <= 0) {
                    // すべファイルが正常に存在した場合
                    gyroLoadTask = new GyroLoadTask(this,
                            getIntent().getBooleanExtra("edit_file_exist", false));
                    // All files present: the load starts with the same edit_file_exist flag, and
                    // the result stays true.
                    gyroLoadTask.execute(new List[]{validFiles});
                } else {
                    if (filePaths.isEmpty()) {
                        // すべファイルが存在しなかった場合
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        String message = getResources().getString(R.string.msg_all_files_missing);
                        alertDialog.setMessage(message)
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        EditData.reset(PreviewActivity.this);
                                        setResult(3);
                                        PreviewActivity.this.finish();
                                    }
                                });
                        alertDialog.show();
                    } else {
                        // 一部のファイルが存在しなかった場合
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setMessage(getResources().getString(R.string.msg_files_missing_removed))
                                .setPositiveButton(R.string.btn_ok,
                                        new RemoveEntriesListener(nonExistFiles, validFiles, editData, this));
                        alertDialog.show();
                    }
                    // With any file missing the result is false; loading goes on only through
                    // RemoveEntriesListener, or the activity finishes from the all-missing dialog.
                    result = false;
                }
            } else {
                // Neither created nor holding a saved edit JSON: nothing to load.
                Logger.error("EditHistory file create failed.");
                result = false;
            }
        }
        isFirstStart = false;
        return result;
    }

    /**
     * Both OK and cancel end in resetAndFinish, so dismissing this dialog in either way leaves the
     * editor.
     */
    public void showLoadErrorDialog(boolean unsupportedFile) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        if (unsupportedFile) {
            alertDialog.setMessage(R.string.msg_unsupported_movies);
        } else {
            alertDialog.setMessage(R.string.msg_edit_load_failed);
        }
        alertDialog.setPositiveButton(R.string.btn_ok,
                    (dialog, id) -> resetAndFinish(PreviewActivity.this))
                .setOnCancelListener(dialog -> resetAndFinish(PreviewActivity.this));
        alertDialog.show();
    }

    /**
     * Wires the toolbar menu, overflow icon and export button only when editData.created is false,
     * then shows the toolbars and puts a ButtonPanelFragment in the tool panel and a
     * PlaceholderFragment in the player container. The placeholder stays until PrepareEditRunnable
     * installs the player fragment.
     */
    @Override
    public void onInitialized() {
        exportButton = findViewById(R.id.edit_export_button);
        EditData editData = EditData.getInstance(this.getApplicationContext());
        if (!editData.created) {
            secondaryToolbar.setOnMenuItemClickListener(new MenuItemClickListener(this, editData));
            primaryToolbar.setNavigationOnClickListener(new OverflowMenuClickListener(this));
            exportButton.setOnClickListener(v -> {
                if (playerFragment != null) {
                    playerFragment.pauseIfPlaying();
                    controlFragment.resetPlayToggle();
                    // 書き出す前に動画のレングス確認
                    long videoTotalTime = controlFragment.totalDuration;
                    // Export accepts totals from 2000 to 3600000 ms inclusive: 3600001 is too long
                    // and 1999 too short.
                    if (3600000L < videoTotalTime) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setMessage(R.string.msg_export_too_long);
                        alertDialog.setPositiveButton(R.string.btn_ok, null);
                        alertDialog.show();
                    } else if (videoTotalTime < 2000L) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setMessage(R.string.msg_export_too_short);
                        alertDialog.setPositiveButton(R.string.btn_ok, null);
                        alertDialog.show();
                    } else {
                        // A fresh ExportTask for every attempt. startExport reads it through
                        // exportTask.
                        exportTask = new ExportTask();
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PreviewActivity.this);
                        LayoutInflater inflater = LayoutInflater.from(PreviewActivity.this);
                        View dialogView = inflater.inflate(R.layout.dialog_export_option, null);
                        TextView resolutionOption = dialogView.findViewById(R.id.textVERRESOLUTION);
                        TextView bitrateOption = dialogView.findViewById(R.id.textVERBITRATE);
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                        // Encoder size limits come from preferences, and are 0 when never stored.
                        int encoderHeight = preferences.getInt("encoder_height_support", 0);
                        int encoderWidth = PreferenceManager.getDefaultSharedPreferences(this)
                                .getInt("encoder_width_support", 0);
                        int cropType = EditData.getInstance(getApplicationContext()).cropType;
                        EditorConfig.Size[] units = EditorConfig.SizeProvider.getSizes(0);
                        // cropType is 1-based, so cropType 3 reads entry 2. Size table 0 gates the
                        // resolution option and table 1 the bitrate option; an option whose width
                        // or height exceeds the stored encoder limits is dimmed to half alpha and
                        // its allowed flag cleared.
                        if (encoderHeight >= units[cropType - 1].getHeight() &&
                                encoderWidth >= EditorConfig.SizeProvider.getSizes(0)[cropType - 1].getWidth()) {
                            isHighResAllowed = true;
                        } else {
                            resolutionOption.setAlpha(0.5f);
                            isHighResAllowed = false;
                        }
                        if (encoderHeight >= EditorConfig.SizeProvider.getSizes(1)[cropType - 1].getHeight() &&
                                encoderWidth >= EditorConfig.SizeProvider.getSizes(1)[cropType - 1].getWidth()) {
                            isHighBitrateAllowed = true;
                        } else {
                            bitrateOption.setAlpha(0.5f);
                            isHighBitrateAllowed = false;
                        }
                        // Both options keep their click listeners even when dimmed; the listeners
                        // receive this activity, where the allowed flags live.
                        resolutionOption.setOnClickListener(new PreviewHighResClickListener(this));
                        bitrateOption.setOnClickListener(new PreviewHighBitrateClickListener(this));
                        alertDialog.setView(dialogView);
                        alertDialog.setMessage(R.string.msg_export_quality)
                                .setNegativeButton(R.string.btn_cancel, null);
                        activeDialog = alertDialog.create();
                        activeDialog.show();
                    }
                }
            });
        }
        if (primaryToolbar != null) {
            primaryToolbar.setTitle(null);
            primaryToolbar.setVisibility(View.VISIBLE); // hidden by BasePlaybackActivity; holds the navigation (overflow) icon
            secondaryToolbar.setVisibility(View.VISIBLE);
            secondaryToolbar.inflateMenu(R.menu.menu_edit_toolbar);
            exportButton.setVisibility(View.VISIBLE);
            primaryToolbar.setNavigationIcon(R.mipmap.edit_navigation_back);
            primaryToolbar.setNavigationContentDescription(R.string.navigation_description);
            // A lone clip hides delete right after the menu is inflated; setDeleteMenuVisible
            // needs that menu.
            if (editData.getPlayOrder().size() == 1) {
                setDeleteMenuVisible(false);
            }
        }
        // The placeholder fills fragment_container until PrepareEditRunnable replaces it with the
        // player fragment.
        toolPanelFragment = new ButtonPanelFragment();
        placeholderFragment = new PlaceholderFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = FragmentTransactions.beginTransaction(fragmentManager, fragmentManager);
        transaction.replace(R.id.edit_tool_panel, toolPanelFragment);
        transaction.show(toolPanelFragment);
        transaction.replace(R.id.fragment_container, placeholderFragment);
        transaction.show(placeholderFragment);
        transaction.commit();
    }

    /**
     * Passes the current clip id and playback time so a tool screen opens at the preview's
     * position.
     */
    public void putPlaybackExtras(Intent intent) {
        intent.putExtra("from_preview_flag", true);
        intent.putExtra("current_play_movie_index", currentIndex);
        intent.putExtra("current_time", playerFragment.currentPlaybackTime());
    }

    /**
     * Returns from a finished export, and does nothing when already in preview mode. The output
     * file and the cache folder are deleted at the end; File.delete fails on a folder that still
     * holds files, and that failure is only logged.
     */
    public void resumePreview() {
        if (!isPreviewMode) {
            isPreviewMode = true;
            playerFragment.showPreviewSurface();
            controlFragment.canSeek = isPreviewMode;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = FragmentTransactions.beginTransaction(fragmentManager, fragmentManager);
            transaction.remove(exportProgressFragment);
            transaction.commit();

            // onResume sees isResumeRestored false and shows the finished message, then reattaches
            // the player at savedPlaybackTime; isActive is set so the tool buttons respond again.
            isResumeRestored = false;
            isActive = true;
            // Both flags are reset on the shared ExportTask; onExportCancelled sets canceled to
            // true instead.
            exportTask.running = false;
            exportTask.canceled = false;
            secondaryToolbar.setVisibility(View.VISIBLE);
            panelContainer.setVisibility(View.VISIBLE);
            primaryToolbar.setNavigationIcon(R.mipmap.edit_navigation_back);
            primaryToolbar.setNavigationContentDescription(R.string.navigation_description);
            exportButton.setVisibility(View.VISIBLE);
            controlFragment.getView().setVisibility(View.VISIBLE);

            // 書き出しファイル削除
            File exportFile = new File(exportTask.videoOutput);
            if (exportFile.exists()) {
                if (exportFile.delete()) {
                    Logger.info("successfully deleted");
                } else {
                    Logger.error("Failed to delete");
                }
            }

            // キャッシュフォルダ削除
            File cacheFolder = new File(FilePaths.externalCacheDir);
            if (cacheFolder.exists()) {
                if (!cacheFolder.delete()) {
                    Logger.info("delete temp directory failed.");
                }
            }
        }
    }

    /**
     * findItem needs the toolbar menu inflated in onInitialized; before that it returns null.
     */
    public void setDeleteMenuVisible(boolean isVisible) {
        secondaryToolbar.getMenu().findItem(R.id.menu_delete_movie).setVisible(isVisible);
    }

    /**
     * After a clip switch, the control fragment takes the new current index and recomputes its
     * offset.
     */
    @Override
    public void onSwitchFinished() {
        restoreDone = false;
        controlFragment.currentIndex = currentIndex;
        controlFragment.computeCurrentOffset();
    }

    @Override
    public void onLoopModeReset() {
    }

    /**
     * isActive blocks a second tap: it is cleared before launching and set again in
     * onActivityResult. All three tool screens use request code 1 and get the position through
     * putPlaybackExtras.
     */
    @Override
    public void onTrimSelected() {
        if (!isActive) {
            return;
        }
        isActive = false;
        if (playerFragment != null && isPreviewMode) {
            playerFragment.pausePlayer();
            controlFragment.resetPlayToggle();
            Intent intent = new Intent(this, TrimmingActivity.class);
            putPlaybackExtras(intent);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Same guard and launch as onTrimSelected, opening ChangeSpeedActivity.
     */
    @Override
    public void onSpeedSelected() {
        if (!isActive) {
            return;
        }
        isActive = false;
        if (playerFragment != null && isPreviewMode) {
            playerFragment.pausePlayer();
            controlFragment.resetPlayToggle();
            Intent intent = new Intent(this, ChangeSpeedActivity.class);
            putPlaybackExtras(intent);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Same guard and launch as onTrimSelected, opening FrameActivity.
     */
    @Override
    public void onFrameSelected() {
        if (!isActive) {
            return;
        }
        isActive = false;
        if (playerFragment != null && isPreviewMode) {
            playerFragment.pausePlayer();
            controlFragment.resetPlayToggle();
            Intent intent = new Intent(this, FrameActivity.class);
            putPlaybackExtras(intent);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Load results are ignored after onDestroy. The first load shows a message and hands setup to
     * PrepareEditRunnable. Later loads come from clips added in onActivityResult: they fill their
     * placeholder thumbnails, merge into EditData.clipFiles, and refresh the seek bar, the player
     * and the delete menu.
     */
    @Override
    public void onMoviesLoaded(Map<Integer, EditData.ClipFile> clipFilesById) {
        if (!isDestroyed) {
            // The message is skipped while the activity is finishing, but PrepareEditRunnable is
            // posted either way.
            if (isInitialLoad) {
                if (!isFinishing()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(R.string.msg_edit_loaded);
                    alertDialog.setPositiveButton(R.string.btn_ok, null);
                    alertDialog.show();
                }
                // Posted to the worker handler because PrepareEditRunnable blocks until the
                // activity is initialized.
                workerHandler.post(new PrepareEditRunnable(PreviewActivity.this, clipFilesById));
            } else {
                // ロード完了、UIを再開
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = FragmentTransactions.beginTransaction(fragmentManager, fragmentManager);
                transaction.remove(placeholderFragment);
                transaction.show(controlFragment);
                transaction.commit();

                // トラックリストを更新
                ThumbnailFragment fragment = trackListFragment;
                if (fragment.adapter != null) {
                    ArrayList<ThumbnailAdapter.ThumbnailItem> items = fragment.adapter.getItems();
                    // Placeholders carry id -1 in insertion order; walking backward and taking the
                    // highest loaded id each time pairs them up. Example: placeholders at
                    // positions 2 and 3 with loaded ids 5 and 6 give 6 to position 3 and 5 to
                    // position 2. Placeholders left over once the map runs out are removed.
                    TreeMap<Integer, EditData.ClipFile> fileMap = new TreeMap<>(clipFilesById);
                    // 追加分のプレースホルダーに読み込んだデータを入れる
                    for (int i = items.size() - 1; i >= 0; i--) {
                        ThumbnailAdapter.ThumbnailItem thumbnail = items.get(i);
                        if (thumbnail.id == -1) {
                            if (fileMap.isEmpty()) {
                                items.remove(i);
                            } else {
                                // pollLastEntry removes the highest id from the copy, so no loaded
                                // clip fills two placeholders.
                                Map.Entry<Integer, EditData.ClipFile> entry = fileMap.pollLastEntry();
                                int id = entry.getKey();
                                String title = entry.getValue().path;
                                int rotation = FragmentTransactions.toDegrees(entry.getValue().width);
                                int defaultRotation = FragmentTransactions.toDegrees(entry.getValue().height);
                                thumbnail.id = id;
                                thumbnail.path = title;
                                thumbnail.rotation = rotation;
                                thumbnail.defaultRotation = defaultRotation;
                            }
                        }
                    }
                    fragment.adapter.setItems(items);
                    fragment.refreshAdapter();
                    fragment.adapter.notifyDataSetChanged();
                }
                trackListFragment.selectItem(currentIndex);
                // clipFilesを更新
                EditData.getInstance(getApplicationContext()).clipFiles.putAll(clipFilesById);
                controlFragment.computeTotalDuration();
                controlFragment.drawSegments();
                playerFragment.loadMovieIndexes();
                // Delete is shown only with more than one clip.
                if (EditData.getInstance(getApplicationContext()).getPlayOrder().size() == 1) {
                    setDeleteMenuVisible(false);
                } else {
                    setDeleteMenuVisible(true);
                }
                // The overlay shown in onActivityResult is hidden once the added clips are in
                // place.
                progressOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drops the given ids from play order. An empty result offers only leaving, with a message
     * that depends on whether the launch was an ACTION_EDIT share; otherwise the remaining
     * clipFiles go to the reload listeners.
     */
    @Override
    public void onMoviesRemoved(ArrayList<Integer> movieIndexes, TreeMap<Integer, EditData.ClipFile> clipFiles) {
        EditData editData = EditData.getInstance(this.getApplicationContext());
        ArrayList<Integer> orderList = editData.getPlayOrder();
        // 再生順から削除
        for (Integer index : (ArrayList<Integer>) movieIndexes) {
            // Integer.valueOf makes this a removal by value: order [3, 1, 2] without id 1 becomes
            // [3, 2], whereas remove(1) would drop position 1.
            orderList.remove(Integer.valueOf(index.intValue()));
        }
        editData.setPlayOrder(orderList);
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
        if (orderList.isEmpty()) {
            if ((getIntent() != null) && (getIntent().getAction() != null) && (getIntent().getAction().equals(Intent.ACTION_EDIT)))
                deleteDialog.setMessage(R.string.msg_shared_movies_removed);
            else deleteDialog.setMessage(R.string.msg_edit_load_failed);

            deleteDialog.setPositiveButton(R.string.btn_ok, new PreviewDialogClickListener(this))
                    .setOnCancelListener(new PreviewCancelListener(this));

        } else {
            deleteDialog.setMessage(R.string.msg_some_clips_unusable);
            deleteDialog.setPositiveButton(R.string.btn_ok, new PreviewOkClickListener(this, clipFiles))
                    .setOnCancelListener(new PreviewReloadCancelListener(this, clipFiles));
        }
        deleteDialog.show();
    }

    /**
     * Stores the crop type and sets the preview view's layout width and height to 0, so its size
     * comes from its constraints. It then sets the gyro crop size from size table 0 and queues a
     * PreviewUpdateTask on the view.
     */
    @Override
    public void selectEditItem(EditorConfig.AspectRatio aspectRatio) {
        EditData.getInstance(this.getApplicationContext()).setCropType(aspectRatio.code);
        TrackingPreviewFragment player = playerFragment;
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) player.previewView.getLayoutParams();
        layoutParams.width = 0;
        layoutParams.height = 0;
        player.previewView.setLayoutParams(layoutParams);
        PreviewSurfaceView previewView = player.previewView;
        PreviewRenderer renderer = previewView.renderer;
        // The table is indexed by code - 1, so crop code 2 reads entry 1.
        EditorConfig.Size size = EditorConfig.SizeProvider.getSizes(0)[aspectRatio.code - 1];
        int width = size.getWidth();
        int height = size.getHeight();
        GyroData gyroData = renderer.gyroData;
        if (gyroData != null) {
            gyroData.changeCropSize(width, height);
        }
        previewView.queueEvent(new PreviewUpdateTask(previewView));
    }

    /**
     * Any returning screen re-enables isActive. Only request code 2, with RESULT_OK and a
     * select_items list, inserts files.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isActive = true;
        if (requestCode == 2 && resultCode == Activity.RESULT_OK
                && data.getParcelableArrayListExtra("select_items") != null) {
            EditData editData = EditData.getInstance(this.getApplicationContext());
            ArrayList<NamedRange> addFiles = data
                    .getParcelableArrayListExtra("select_items");
            if (!addFiles.isEmpty()) {
                placeholderFragment = new PlaceholderFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = FragmentTransactions.beginTransaction(fragmentManager, fragmentManager);
                transaction.add(R.id.fragment_container, placeholderFragment, null);
                transaction.show(placeholderFragment);
                transaction.hide(controlFragment);
                transaction.commit();

                // The overlay and placeholder stay up until onMoviesLoaded processes the added
                // clips.
                progressOverlay.setVisibility(View.VISIBLE);
                // EditDataに追加
                int startIndex = editData.indexMap.size();
                // 入力順番
                ArrayList<Integer> orders = editData.getPlayOrder();
                // New ids start at indexMap.size(), and inserting them backward at one past the
                // current clip keeps their order. Example: indexMap with 3 entries, order [0, 2,
                // 1], current clip 2 and two files give ids 3 and 4, and the order becomes [0, 2,
                // 3, 4, 1].
                int currentPosition = orders.indexOf(currentIndex);
                for (int i = addFiles.size() - 1; i >= 0; i--) {
                    orders.add(currentPosition + 1, startIndex + i);
                }

                editData.addFiles(addFiles);
                editData.setPlayOrder(orders);
                // Only the added files are loaded.
                new GyroLoadTask(this, false).execute(new List[]{addFiles});
                ThumbnailFragment fragment = trackListFragment;
                int seekPosition = currentPosition + 1;
                if (fragment.adapter != null) {
                    // Placeholder thumbnails with id -1 go at the same positions as the new ids,
                    // inserted backward so their order matches; onMoviesLoaded later fills them.
                    ArrayList<ThumbnailAdapter.ThumbnailItem> list = fragment.adapter.getItems();
                    // 読み込み完了まで仮のアイテムを入れる
                    for (int i = addFiles.size() - 1; i >= 0; i--) {
                        NamedRange namedRange = addFiles.get(i);
                        String path = namedRange.name;
                        int rotation = namedRange.width;
                        int defaultRotation = namedRange.height;
                        list.add(seekPosition, new ThumbnailAdapter.ThumbnailItem(-1, rotation + defaultRotation, defaultRotation, path));
                    }
                    fragment.adapter.setItems(list);
                    fragment.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onPlayerReady() {
    }

    @Override
    public void onBackPressed() {
        // In preview mode Back asks to leave the editor. During export it asks for confirmation
        // and hands off to PreviewExportCancelListener.
        if (isPreviewMode) {
            showExitConfirmDialog();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog
                    .setMessage(getString(R.string.msg_export_cancel_confirm))
                    .setNegativeButton(getString(R.string.btn_cancel), null)
                    .setPositiveButton(getString(R.string.btn_ok), new PreviewExportCancelListener(this))
                    .create().show();

        }

    }

    /**
     * isDestroyed is set first so late load results are ignored. A finished gyro load has its
     * GyroData released; an unfinished one is cancelled without interrupting its thread.
     */
    @Override
    public void onDestroy() {
        isDestroyed = true;
        AsyncTask task = gyroLoadTask;
        if (task != null) {
            if (task.getStatus() == AsyncTask.Status.FINISHED) {
                GyroData.release();
            } else {
                gyroLoadTask.cancel(false);
            }
        }
        super.onDestroy();
    }

    /**
     * Removing all callbacks also drops a pending export-finished restore; onResume creates a
     * fresh handler.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (closeDialogReceiver != null) {
            this.unregisterReceiver(closeDialogReceiver);
        }
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHandler = new Handler();
        // The receiver is recreated on every resume to pair with the unregister in onPause.
        closeDialogReceiver = new HomeKeyReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        this.registerReceiver(closeDialogReceiver, filter);
        if (!isResumeRestored) {
            // Processing Dialog 終了時の処理
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PreviewActivity.this);
            // After resumePreview has run, the finished message is shown, and 100 ms later the
            // player is reattached with pendingTime set to the position saved when export began.
            alertDialog.setMessage(R.string.msg_export_finished)
                    .setPositiveButton(R.string.btn_ok, null).create();
            alertDialog.show();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playerFragment.pendingTime = savedPlaybackTime;
                    attachPlayerFragment();
                }
            }, 100L);
            isResumeRestored = true;
        }
        if (!isFirstStart) {
            // 他のプログラムを利用時delete file
            EditData editData = EditData.getInstance(this);
            // On each resume after the first check, every play-order file is tested: missing ones
            // are removed from EditData and existing ids are kept in order. The size is read
            // before any removal so a partial loss can be detected.
            TreeMap<Integer, String> indexMap = editData.indexMap;
            ArrayList<Integer> playOrder = editData.getPlayOrder();
            ArrayList<Integer> validIndexes = new ArrayList<>();
            int playOrderSizeBefore = editData.getPlayOrder().size();
            if (!playOrder.isEmpty()) {
                for (Integer playIndex : playOrder) {
                    int index = playIndex;
                    if (!new File(indexMap.get(index)).exists()) {
                        editData.removeFile(index);
                    } else {
                        validIndexes.add(index);
                    }
                }
                // All missing: OK resets the edit and finishes with result 3. Some missing:
                // RemoveSelectedListener applies the surviving clips and ids.
                if (validIndexes.isEmpty()) {
                    // すべてのファイルが存在しなかった場合
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(R.string.msg_all_files_missing);
                    alertDialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditData.reset(PreviewActivity.this);
                            setResult(3);
                            PreviewActivity.this.finish();
                        }
                    });
                    alertDialog.show();
                } else if (validIndexes.size() < playOrderSizeBefore) {
                    // 一部のファイルが存在しなかった場合
                    ArrayList<EditData.ClipFile> validFiles = new ArrayList<>();
                    // Clips and ids are collected in the same play order, so position i of one
                    // list matches position i of the other.
                    ArrayList<Integer> orderList = new ArrayList<>();
                    for (Integer validIndex : validIndexes) {
                        validFiles.add(editData.getClipFiles().get(validIndex));
                        orderList.add(validIndex);
                    }
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(R.string.msg_files_missing_removed);
                    alertDialog.setPositiveButton(R.string.btn_ok,
                            new RemoveSelectedListener(validFiles, orderList, editData, this));
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Leaves export mode after a cancel. It works like resumePreview but marks the task canceled,
     * clears the title and shows no finished message. The partial output file and the cache folder
     * are deleted; a folder that still holds files stays, with only a log line.
     */
    @Override
    public void onExportCancelled() {
        isPreviewMode = true;
        isActive = true;
        playerFragment.showPreviewSurface();
        controlFragment.canSeek = isPreviewMode;

        exportTask.running = false;
        exportTask.canceled = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = FragmentTransactions.beginTransaction(fragmentManager, fragmentManager);
        transaction.remove(exportProgressFragment);
        transaction.commit();
        secondaryToolbar.setVisibility(View.VISIBLE);
        panelContainer.setVisibility(View.VISIBLE);
        primaryToolbar.setNavigationIcon(R.mipmap.edit_navigation_back);
        primaryToolbar.setNavigationContentDescription(R.string.navigation_description);
        exportButton.setVisibility(View.VISIBLE);
        primaryToolbar.setTitle(null);
        controlFragment.getView().setVisibility(View.VISIBLE);

        File file = new File(exportTask.videoOutput);
        if (file.exists()) {
            if (file.delete()) {
                Logger.info("successfully deleted");
            } else {
                Logger.error("Failed to delete");
            }
        }

        File tempFile = new File(FilePaths.externalCacheDir);
        if (tempFile.exists()) {
            if (!tempFile.delete()) {
                Logger.info("delete temp directory failed.");
            }
        }
    }

    /**
     * OK pauses playback, resets the edit data and returns to TopScreenActivity, finishing this
     * activity; cancel just closes the dialog.
     */
    public void showExitConfirmDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.msg_exit_edit_confirm);
        alertDialog.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            if (playerFragment != null) {
                playerFragment.pauseIfPlaying();
            }
            EditData.reset(PreviewActivity.this);
            Intent intent = new Intent(PreviewActivity.this,
                    TopScreenActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing TopScreenActivity
            // instead of stacking a new one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
        alertDialog.setNegativeButton(R.string.btn_cancel, null);
        alertDialog.show();
    }
}
