/*
 * Exports an ordered list of edited clips as one encoded video. It prepares the shared ExportTask,
 * creates an encoder, and makes an EGL context current on the encoder's input surface. For each
 * clip it opens an extractor and a decoder whose output goes to a FrameRenderer surface, then
 * decodes from the trim start. Frames are rendered on a grid spaced by the frame step and swapped
 * into the encoder, with times shifted by earlier clips. Encoded buffers go to the muxer with
 * rebuilt timestamps while progress updates. State is shared through ExportTask fields (running,
 * encoder, muxer, videoTrack, outputTimeUs, lastProgress), and releaseResources then finish close
 * the run.
 */
package app.video.export;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.gyro.GyroData;
import jp.co.draratro.imagingedgemobile.movie.view.activity.ExportFailureListener;
import app.movie.core.FilePaths;
import app.movie.ui.PreviewStartRunnable;
import app.video.ProgressDialogFragment;
import edit.data.EditData;
import tracking.FrameSource;
import logging.Logger;

/**
 * Holds the inputs of one export run. Running it on a worker thread drives a blocking
 * decode–render–encode loop that waits up to 10 ms per codec call.
 */
public final class VideoExportTask implements Runnable {
    /**
     * Denominator for progress, in milliseconds, compared against outputTimeUs divided by 1000.
     */
    public final long totalDurationMs;
    public final ExportTask exportTask;
    public final Context context;
    public final int exportMode;
    /**
     * Keyed by clip id; each value is read as an EditData.ClipFile for frame rate, frame count,
     * URI and gyro data.
     */
    public final Map clipFiles;
    /**
     * Export order: the clip at index i pairs with exportTask.trimRanges.get(i) and with
     * speedRanges key i, not with the clip id.
     */
    public final List clipIds;
    public final MediaCodecList codecList;
    public final EditData editData;
    /**
     * Per-clip overrides keyed by clip id; a missing entry falls back to the defaults chosen in
     * the clip loop.
     */
    public final Map quaternions;
    public final Map rotateDegrees;
    public final Map cropScales;
    public final ProgressDialogFragment progressDialog;

    /**
     * Stores the given references as they are, with no copy, so later changes to these collections
     * are seen by run.
     */
    public VideoExportTask(ExportTask exportTask, Context context, int exportMode, TreeMap clipFiles, ArrayList clipIds, MediaCodecList codecList, EditData editData, HashMap quaternions, HashMap rotateDegrees, HashMap cropScales, ProgressDialogFragment progressDialog, long totalDurationMs) {
        this.exportTask = exportTask;
        this.context = context;
        this.exportMode = exportMode;
        this.clipFiles = clipFiles;
        this.clipIds = clipIds;
        this.codecList = codecList;
        this.editData = editData;
        this.quaternions = quaternions;
        this.rotateDegrees = rotateDegrees;
        this.cropScales = cropScales;
        this.progressDialog = progressDialog;
        this.totalDurationMs = totalDurationMs;
    }

    @Override
    public final void run() {
        ExportTask exportTask = this.exportTask;
        Context context = this.context;
        int mode = this.exportMode;
        // Must run before the frame step is computed and before the encoder is created, since both
        // take the same ExportTask.
        ExportTask.prepare(exportTask, context, mode);
        Map clipFiles = this.clipFiles;
        List clipIds = this.clipIds;
        // Output frame spacing in microseconds, kept as a float and truncated to long each time it
        // is added.
        float frameStepUs = ExportTask.computeFrameStep(exportTask, clipFiles, clipIds);
        // Acts as an out parameter: createEncoder fills it with the encoder's input Surface, which
        // the EGL setup below reads.
        AtomicReference encoderSurfaceRef = new AtomicReference();
        try {
            exportTask.encoder = ExportTask.createEncoder(exportTask, mode, this.codecList, encoderSurfaceRef);
        } catch (IOException e) {
            Logger.info("create video error : " + e);
            // The failure path posts a PreviewStartRunnable to the preview activity's UI handler
            // when one exists, then stops the export.
            ExportFailureListener exportFailureListener = (ExportFailureListener) exportTask.listener;
            Handler handler = exportFailureListener.previewActivity.uiHandler;
            if (handler != null) {
                handler.post(new PreviewStartRunnable(exportFailureListener));
            }
            // Without an encoder there is nothing to export: stop both threads and close the muxer.
            exportTask.running = false;
            ExportTask.finish(exportTask, false, true);
            return;
        }
        // One renderer and one EGL surface are reused for every clip, so every clip's frames land
        // in the same encoder input.
        FrameRenderer frameRenderer = new FrameRenderer(context);
        EglCore eglCore = new EglCore((Surface) encoderSurfaceRef.get());
        EGLDisplay display = eglCore.display;
        EGLSurface surface = eglCore.surface;
        // A failure here throws out of run instead of going through the listener and finish.
        if (!EGL14.eglMakeCurrent(display, surface, surface, eglCore.eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        // Shift added to decoded timestamps for clips after the first. After each clip it grows by
        // clip start plus play duration plus one second: a start of 2,000,000 and a duration of
        // 5,000,000 give 8,000,000 for the next clip.
        long timeOffsetUs = 0;
        for (int clipIndex = 0; clipIndex < clipIds.size(); clipIndex++) {
            int clipId = (Integer) clipIds.get(clipIndex);
            ArrayList<ExportTask.TrimRange> clipRanges = exportTask.trimRanges;
            ExportTask.TrimRange clipRange = clipRanges.get(clipIndex);
            EditData editData = this.editData;
            // Scaled by 1000 into the microsecond units used by timeOffsetUs.
            long playDuration = editData.getEditRange(clipId).getPlayDuration() * 1000L;
            EditData.EditRange editRange = editData.getEditRange(clipId);
            // At play rate 2.0 with an overlapping speed range, the length comes from the trim
            // span instead of the play duration.
            if (editRange.overlapsSpeedRange() && editRange.playRate == 2.0f) {
                EditData.TimeSpan timeSpan = editRange.trimRange;
                playDuration = (timeSpan.end - timeSpan.start) * 1000L;
            }
            float frameRate = ((EditData.ClipFile) clipFiles.get(clipId)).frameRate;
            long frameCount = ((EditData.ClipFile) clipFiles.get(clipId)).frameCount;
            boolean pcmAvailable = ((EditData.ClipFile) clipFiles.get(clipId)).pcmAvailable;
            int rotationCode = ((EditData.ClipFile) clipFiles.get(clipId)).width;
            EditData.ClipFile clipFile = (EditData.ClipFile) clipFiles.get(clipId);
            int movieId = clipFile.orientation;
            GyroData gyroData = clipFile.gyroData;
            // The movie id is set on the gyro data before that data is handed to
            // frameRenderer.setup.
            gyroData.setMovieId(movieId);
            Uri sourceUri = ((EditData.ClipFile) clipFiles.get(clipId)).uri;
            float[] quaternion = this.quaternions.get(clipId) != null ? (float[]) this.quaternions.get(clipId) : null;
            float rotateDegree = this.rotateDegrees.get(clipId) != null ? (Float) this.rotateDegrees.get(clipId) : 0.0f;
            // Clips without an entry get no quaternion, a rotation of 0 and a crop scale of 1.2927563.
            float cropScale = this.cropScales.get(clipId) != null ? (Float) this.cropScales.get(clipId) : 1.2927563f;
            // Both start as null so the finally block can release whichever of the two was
            // actually created.
            MediaExtractor mediaExtractor = null;
            MediaCodec mediaCodec = null;
            try {
                try {
                    MediaExtractor openedExtractor = new MediaExtractor();
                    openedExtractor.setDataSource(ColloApplication.instance, sourceUri, null);
                    mediaExtractor = openedExtractor;
                } catch (IOException e) {
                    Logger.info("create videoExtractor error : " + e);
                    ((ExportFailureListener) exportTask.listener).onExportFailed();
                    // Leaving here still runs the finally block, which releases the extractor, and
                    // then skips finishClip. The method then falls through to releaseResources and
                    // finish.
                    break;
                }
                // The renderer must be set up before the decoder exists, because the decoder
                // renders into frameRenderer.inputSurface.
                frameRenderer.setup(gyroData, quaternion, rotateDegree, cropScale, mode, frameRate, frameCount, pcmAvailable, rotationCode);
                frameRenderer.setFrameSource(new FrameSource(FilePaths.getTrackingPath(context, clipId)));
                try {
                    mediaCodec = ExportTask.createDecoder(exportTask, mediaExtractor, frameRenderer.inputSurface);
                } catch (IOException e) {
                    Logger.info("create videoDecoder error : " + e);
                    ((ExportFailureListener) exportTask.listener).onExportFailed();
                    break;
                }
                MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
                MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
                // Seek mode 0 is SEEK_TO_PREVIOUS_SYNC, so reading starts at the sync frame at or
                // before clipRange.start. Earlier samples still reach the decoder, and their
                // output is dropped once decoded.
                mediaExtractor.seekTo(clipRange.start, 0);
                // Zero means no grid origin yet. It becomes nonzero after the first rendered
                // frame, because each render adds the step.
                long nextFrameUs = 0;
                // Set only for the last clip, so that exactly one empty end-of-stream buffer is
                // queued to the decoder.
                boolean pendingEos = false;
                boolean extractorDone = false;
                boolean decoderDone = false;
                // Speed state persists from frame to frame within one clip. The decode side uses
                // it to pick which frames to draw, and the encode side uses it to size timestamp
                // steps.
                boolean skipAlternateFrames = false;
                int slowFrameCount = 0;
                boolean encoderDone = false;
                float speed = 1.0f;
                // Each pass feeds the decoder as far as it can, then drains at most one decoder
                // output and at most one encoder output.
                while (true) {
                    long clipStartUs = clipRange.start;
                    // pendingEos keeps the loop alive until the end-of-stream buffer has been
                    // queued, even after the encoder is done.
                    if ((encoderDone || !exportTask.running) && !pendingEos) {
                        timeOffsetUs = timeOffsetUs + clipStartUs + playDuration + 1000000L;
                        break;
                    }
                    long clipEndUs = clipRange.end;
                    // Feed the decoder until no input buffer is free or there is nothing left to queue
                    while ((!extractorDone && exportTask.running) || pendingEos) {
                        // A timeout of 10,000 µs; -1 is INFO_TRY_AGAIN_LATER, so no input buffer
                        // is free yet.
                        int decoderInputIndex = mediaCodec.dequeueInputBuffer(10000L);
                        if (decoderInputIndex == -1) {
                            Logger.debug("no video decoder input buffer");
                            break;
                        }
                        if (pendingEos) {
                            Logger.debug("video extractor: EOS");
                            // Flag 4 is BUFFER_FLAG_END_OF_STREAM, sent in an empty buffer with
                            // time 0.
                            mediaCodec.queueInputBuffer(decoderInputIndex, 0, 0, 0L, 4);
                            pendingEos = false;
                            break;
                        }
                        int sampleSize = mediaExtractor.readSampleData(mediaCodec.getInputBuffer(decoderInputIndex), 0);
                        long sampleTime = mediaExtractor.getSampleTime();
                        if (sampleSize >= 0) {
                            mediaCodec.queueInputBuffer(decoderInputIndex, 0, sampleSize, sampleTime, mediaExtractor.getSampleFlags());
                        }
                        // advance runs even when sampleSize is negative, and a false result
                        // marks the extractor done.
                        extractorDone = !mediaExtractor.advance();
                        Logger.info("video size = " + sampleSize + "   video Extractor Done = " + extractorDone + " PTS = " + sampleTime);
                        // Samples before the trim start are still queued so the decoder has their
                        // reference frames. Only later samples, or the end of the extractor, can
                        // trigger the done checks.
                        if (sampleTime < clipStartUs && !extractorDone) {
                            Logger.debug("video extractor: yet pts:" + sampleTime);
                        } else {
                            // The sample past clipEndUs has already been queued; its decoded frame
                            // is caught by the end check after decoding.
                            if (sampleTime > clipEndUs) {
                                Logger.debug("video extractor: Done");
                                extractorDone = true;
                            }
                            // Only the last clip sends end-of-stream to its decoder. Earlier clips
                            // stop through the time checks, so the encoder keeps accepting frames.
                            if (extractorDone && clipIndex == clipIds.size() - 1) {
                                pendingEos = true;
                            }
                        }
                    }
                    HashMap<Integer, ExportTask.SpeedRange> effectRanges = exportTask.speedRanges;
                    if (!decoderDone && exportTask.running) {
                        int decoderOutputIndex = mediaCodec.dequeueOutputBuffer(decoderInfo, 10000L);
                        // With the extractor done, an empty poll is taken to mean the decoder has
                        // nothing left to give.
                        if (decoderOutputIndex == -1) {
                            Logger.debug("no video decoder output buffer");
                            if (extractorDone) {
                                Logger.debug("video Decoder: Done " + true);
                                decoderDone = true;
                            }
                        } else if (decoderOutputIndex == -2) {
                            Logger.debug("video decoder: output format changed: " + mediaCodec.getOutputFormat());
                        } else if (decoderOutputIndex == -3) {
                            Logger.debug("video decoder: output buffers changed");
                        } else if (decoderOutputIndex < 0) {
                            Logger.debug("video decoder: output buffers changed");
                        } else {
                            // This local stays in source time for the end check below. The clip
                            // offset is added only to decoderInfo further down.
                            long presentationTimeUs = decoderInfo.presentationTimeUs;
                            // These are the frames from the sync point before the trim start; they
                            // are released without drawing.
                            if (presentationTimeUs < clipStartUs) {
                                mediaCodec.releaseOutputBuffer(decoderOutputIndex, false);
                            } else {
                                // The first kept frame sets the grid origin, and each rendered
                                // frame moves nextFrameUs on by frameStepUs. With an origin
                                // of 1,000,000 and a step of 33,333, the next frame kept is the
                                // first at or after 1,033,333.
                                if (nextFrameUs == 0) {
                                    nextFrameUs = presentationTimeUs;
                                }
                                // Only frames on the output frame grid are rendered; the rest are dropped
                                if ((decoderInfo.flags & 2) != 0 || presentationTimeUs < nextFrameUs) {
                                    mediaCodec.releaseOutputBuffer(decoderOutputIndex, false);
                                } else {
                                    nextFrameUs += (long) frameStepUs;
                                    boolean render = decoderInfo.size != 0;
                                    // Releasing with render true sends the frame to
                                    // frameRenderer.inputSurface. An empty buffer is released
                                    // without drawing but still moves the grid on.
                                    mediaCodec.releaseOutputBuffer(decoderOutputIndex, render);
                                    boolean inEffectRange = false;
                                    // Looked up by clip index. Rate 25 gives speed 4, rate 50
                                    // gives speed 2, and rate 200 keeps speed 1 but draws every
                                    // second frame. Any other rate only logs, yet still counts as
                                    // inside the range.
                                    if (render && effectRanges.containsKey(clipIndex) && effectRanges.get(clipIndex) != null) {
                                        ExportTask.SpeedRange effectRange = effectRanges.get(clipIndex);
                                        long effectStartUs = effectRange.start;
                                        long framePtsUs = decoderInfo.presentationTimeUs;
                                        if (effectStartUs <= framePtsUs && framePtsUs <= effectRanges.get(clipIndex).end) {
                                            int rate = (int) effectRanges.get(clipIndex).rate;
                                            if (rate == 25) {
                                                speed = 4.0f;
                                                skipAlternateFrames = false;
                                            } else if (rate == 50) {
                                                speed = 2.0f;
                                                skipAlternateFrames = false;
                                            } else if (rate == 200) {
                                                skipAlternateFrames = true;
                                                speed = 1.0f;
                                            } else {
                                                Logger.info("export error");
                                            }
                                            inEffectRange = true;
                                        }
                                    }
                                    long rangeStartUs = clipRanges.get(clipIndex).start;
                                    long framePtsUs = decoderInfo.presentationTimeUs;
                                    // Inside the trim range but outside any effect range, the
                                    // speed state goes back to normal. A speed of 0 is reset to 1
                                    // as well.
                                    if ((rangeStartUs <= framePtsUs && framePtsUs <= clipRanges.get(clipIndex).end && !inEffectRange) || speed == 0.0f) {
                                        skipAlternateFrames = false;
                                        speed = 1.0f;
                                    }
                                    // Clip 0 keeps source times, while later clips are moved past
                                    // earlier ones by timeOffsetUs.
                                    if (clipIndex > 0) {
                                        decoderInfo.presentationTimeUs += timeOffsetUs;
                                    }
                                    if (!skipAlternateFrames) {
                                        // awaitFrame runs before drawFrame so the frame just
                                        // released is the one drawn. EGL takes nanoseconds, hence
                                        // the factor of 1000.
                                        frameRenderer.awaitFrame();
                                        frameRenderer.drawFrame(frameRate);
                                        EGLExt.eglPresentationTimeANDROID(eglCore.display, eglCore.surface, decoderInfo.presentationTimeUs * 1000L);
                                        EGL14.eglSwapBuffers(eglCore.display, eglCore.surface);
                                    } else {
                                        // Double speed: draw every second frame only
                                        if (slowFrameCount % 2 == 0) {
                                            frameRenderer.awaitFrame();
                                            frameRenderer.drawFrame(frameRate);
                                            EGLExt.eglPresentationTimeANDROID(eglCore.display, eglCore.surface, decoderInfo.presentationTimeUs * 1000L);
                                            EGL14.eglSwapBuffers(eglCore.display, eglCore.surface);
                                        }
                                        // The count is not reset between effect ranges within a
                                        // clip, so counts 0, 1, 2 and 3 draw only 0 and 2.
                                        slowFrameCount++;
                                    }
                                    if ((decoderInfo.flags & 4) != 0) {
                                        Logger.debug("video decoder: EOS");
                                        if (clipIndex == clipIds.size() - 1) {
                                            // Only the last clip ends the encoder input; an
                                            // earlier clip just stops decoding.
                                            exportTask.encoder.signalEndOfInputStream();
                                        }
                                        decoderDone = true;
                                    }
                                    // This check runs after the frame has been handled, using the
                                    // untranslated source time against the trim end.
                                    if (presentationTimeUs > clipEndUs) {
                                        Logger.debug("video Decoder: Done " + presentationTimeUs);
                                        extractorDone = true;
                                        decoderDone = true;
                                    }
                                }
                            }
                        }
                    }
                    if (!encoderDone && exportTask.running) {
                        int encoderOutputIndex = exportTask.encoder.dequeueOutputBuffer(encoderInfo, 10000L);
                        if (encoderOutputIndex == -1) {
                            Logger.debug("no video encoder output buffer");
                            // When the encoder is idle and both upstream stages are done, the clip
                            // counts as finished.
                            if (extractorDone && decoderDone) {
                                Logger.debug("video encoder: Done " + encoderOutputIndex);
                                if (clipIndex == clipIds.size() - 1) {
                                    exportTask.encoder.signalEndOfInputStream();
                                }
                                encoderDone = true;
                            }
                        } else if (encoderOutputIndex == -2) {
                            Logger.debug("video encoder: output format changed");
                            // A videoTrack of 0 or more means a track was already set up by an
                            // earlier format change.
                            if (exportTask.videoTrack >= 0) {
                                Logger.warn("video encoder changed its output format again?");
                            }
                            // Only the first clip's encoder format is passed on, so later format
                            // changes do not set the format again.
                            if (clipIndex == 0) {
                                ExportTask.setOutputFormat(exportTask, exportTask.encoder.getOutputFormat(), null);
                            }
                        } else if (encoderOutputIndex < 0) {
                            Logger.debug("video encoder: output buffers changed");
                        } else {
                            ByteBuffer outputBuffer = exportTask.encoder.getOutputBuffer(encoderOutputIndex);
                            long encodedPtsUs = encoderInfo.presentationTimeUs;
                            // Codec config buffers are neither written nor used for the end
                            // checks, but are still released at the end.
                            if ((encoderInfo.flags & 2) == 0) {
                                if (encoderInfo.size != 0) {
                                    long stepUs = (long) frameStepUs;
                                    // The range bounds are shifted by timeOffsetUs because encoder
                                    // timestamps carry the clip offset; for clip 0 the offset is
                                    // 0.
                                    if (effectRanges.get(clipIndex) != null && effectRanges.get(clipIndex).start + timeOffsetUs <= encodedPtsUs && encodedPtsUs <= effectRanges.get(clipIndex).end + timeOffsetUs) {
                                        int rate = (int) effectRanges.get(clipIndex).rate;
                                        // Same rate-to-speed mapping as on the decode side, except
                                        // that rate 200 only sets speed 1 here.
                                        if (rate != 25) {
                                            if (rate != 50) {
                                                if (rate == 200) {
                                                    speed = 1.0f;
                                                }
                                            } else {
                                                speed = 2.0f;
                                            }
                                        } else {
                                            speed = 4.0f;
                                        }
                                    }
                                    // Output timestamps are rebuilt from stepUs times speed
                                    // instead of taken from the encoder, so effect ranges stretch
                                    // time. For example, a step of 33,333 at speed 4.0 advances
                                    // outputTimeUs by 133,332. The product is cast to int first,
                                    // so one step must stay below 2^31 µs.
                                    encoderInfo.presentationTimeUs = exportTask.outputTimeUs += (int) (stepUs * speed);
                                    exportTask.muxer.writeSampleData(exportTask.videoTrack, outputBuffer, encoderInfo);
                                    ProgressDialogFragment progressDialogFragment = this.progressDialog;
                                    // Progress is passed in milliseconds, matching
                                    // totalDurationMs.
                                    progressDialogFragment.updateProgress(this.totalDurationMs, exportTask.outputTimeUs / 1000);
                                    // For example, 6,000,000 µs written of 20,000 ms total gives
                                    // 30. Each sample above lastProgress raises lastProgress by
                                    // only 5, so a jump catches up over later samples.
                                    int percent = (int) (((exportTask.outputTimeUs / 1000.0d) / this.totalDurationMs) * 100.0d);
                                    if (exportTask.lastProgress < percent) {
                                        progressDialogFragment.updatePercentDescription(percent);
                                        exportTask.lastProgress += 5;
                                    }
                                }
                                // The end-of-stream flag from the encoder ends this clip's loop no
                                // matter which clip is running.
                                if ((encoderInfo.flags & 4) != 0) {
                                    Logger.debug("video encoder: EOS");
                                    encoderDone = true;
                                }
                                if (clipIndex != 0) {
                                    // encodedPtsUs was read before the rewrite above, so it holds
                                    // the timestamp the encoder received. For clips after the
                                    // first that includes timeOffsetUs, hence the shifted
                                    // comparison.
                                    if (encodedPtsUs >= clipEndUs + timeOffsetUs) {
                                        Logger.debug("video encoder: Done " + clipIndex);
                                        if (clipIndex == clipIds.size() - 1) {
                                            exportTask.encoder.signalEndOfInputStream();
                                        }
                                        encoderDone = true;
                                    }
                                } else if (encodedPtsUs >= clipEndUs) {
                                    Logger.debug("video encoder: Done ");
                                    if (clipIndex == clipIds.size() - 1) {
                                        exportTask.encoder.signalEndOfInputStream();
                                    }
                                    encoderDone = true;
                                }
                            }
                            // Released only after writeSampleData, because outputBuffer belongs to
                            // the encoder until this call.
                            exportTask.encoder.releaseOutputBuffer(encoderOutputIndex, false);
                        }
                    }
                }
            } finally {
                // Runs on a normal exit, on either break above and on an exception, so the
                // extractor and decoder for this clip are always released.
                ExportTask.releaseDecoding(exportTask, mediaExtractor, mediaCodec);
                // A stopped export ends here, dropping any pending error
                if (!exportTask.running) {
                    ExportTask.advanceTimeline(exportTask, true, true, 0L, 0L);
                    break;
                }
                // Between clips, outputTimeUs only moves forward to exportTask.nextStartUs:
                // 4,900,000 becomes 5,000,000 when nextStartUs is 5,000,000, but never drops back.
                if (clipIndex < clipIds.size() - 1) {
                    ExportTask.advanceTimeline(exportTask, false, true, exportTask.outputTimeUs, 0L);
                    long nextStartUs = exportTask.nextStartUs;
                    if (nextStartUs > exportTask.outputTimeUs) {
                        exportTask.outputTimeUs = nextStartUs;
                    }
                }
            }
            // Reached only when the clip loop ended without a break, since every break skips this
            // call.
            frameRenderer.finishClip();
        }
        // Runs once after the last clip or after an early break. It releases the encoder, renderer
        // and EGL state, and finish is called only afterwards.
        ExportTask.releaseResources(exportTask, exportTask.encoder, frameRenderer, eglCore);
        ExportTask.finish(exportTask, false, true);
    }
}
