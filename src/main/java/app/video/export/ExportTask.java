/*
 * Holds the shared state of one export and the static helpers both export threads call, each
 * taking the task as its first argument. Setup must run prepare, then computeFrameStep, then
 * createEncoder, because the encoder format reads the size, bit rate and frame step those two
 * store. Each thread adds its track with setOutputFormat and blocks there until the muxer starts,
 * meets the other thread at every clip boundary in advanceTimeline, and calls finish when its
 * track ends. The task's own monitor guards the muxer start, the boundary state and the done
 * flags. running and canceled are volatile, so either thread sees a stop without taking the lock.
 */
package app.video.export;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.movie.core.EditorConfig;
import app.movie.ui.MediaExportTask;
import app.movie.ui.PreviewResumeRunnable;
import edit.data.EditData;
import jp.co.draratro.imagingedgemobile.movie.view.activity.ExportFailureListener;
import logging.Logger;

/**
 * State of one export, shared by the audio thread (AudioRangeExporter) and the video thread
 * (VideoExportTask): the edit ranges per play-order position in microseconds, the encoders, the
 * muxer with its two tracks, and the hand-over between the threads at the muxer start, at each
 * clip boundary and at the end.
 */
public final class ExportTask {

    /**
     * Told when the export fails.
     */
    public interface Listener {
        void onExportFailed();
    }

    /**
     * Trim range of one play-order position, in µs, with its play time.
     */
    public static final class TrimRange {
        public final long start;
        public final long end;
        public final long playDuration;

        public TrimRange(long start, long end, long playDuration) {
            this.start = start;
            this.end = end;
            this.playDuration = playDuration;
        }
    }

    /**
     * Speed range of one play-order position, in µs, with its play rate in percent.
     */
    public static final class SpeedRange {
        public final long start;
        public final long end;
        public final float rate;

        public SpeedRange(long start, long end, float rate) {
            this.start = start;
            this.end = end;
            this.rate = rate;
        }
    }

    /**
     * Cleared when the export stops (cancel, abort, failure); both threads then leave.
     */
    public volatile boolean running = true;
    /**
     * finish reads this only after running is false, to choose between restoring the preview and
     * reporting nothing.
     */
    public volatile boolean canceled = false;
    public String videoOutput;
    public Listener listener;
    /**
     * One entry per play-order position, indexed by that position.
     */
    public final ArrayList<TrimRange> trimRanges = new ArrayList<>();
    /**
     * Keyed by play-order position rather than indexed, so some positions can be absent.
     */
    public final HashMap<Integer, SpeedRange> speedRanges = new HashMap<>();
    public int audioBitrate;
    public int sampleRate;
    public int channelCount;
    public MediaCodec audioEncoder;
    public MediaCodec encoder;
    public MediaMuxer muxer;
    /**
     * -1 until setOutputFormat adds the track; after that the index identifies the track to the
     * muxer.
     */
    public int videoTrack = -1;
    public int audioTrack = -1;
    /**
     * prepare resets outputTimeUs and lastProgress to 0.
     */
    public long outputTimeUs;
    public int lastProgress;
    /**
     * Where both tracks start the next clip: the later of their ends of the clip before.
     */
    public long nextStartUs;
    /**
     * Grows only through addAudioDurationUs.
     */
    public long audioDurationUs;

    private int outputWidth;
    private int outputHeight;
    private int bitRate;
    /**
     * Defaults to 30 fps, about 33,333.3 µs, until computeFrameStep replaces it.
     */
    private float frameStepUs = 1000000.0f / 30.0f;
    /**
     * These flags, the boundary values and boundaryCount are read and written only while holding
     * the task's monitor.
     */
    private boolean muxerStarted;
    private boolean audioDone;
    private boolean videoDone;
    private boolean audioAtBoundary;
    private boolean videoAtBoundary;
    private long audioBoundaryUs;
    private long videoBoundaryUs;
    /**
     * Counts completed boundary meetings. A waiting thread compares it with the value it saw on
     * entry to learn that the other track has arrived.
     */
    private int boundaryCount;

    /**
     * Output size from the crop type and the size table of the mode; mode 0 is the high one.
     */
    public static void prepare(ExportTask task, Context context, int mode) {
        // cropType is 1-based, so cropType 1 picks index 0 of the mode's size table; 0, or a value
        // past the end of the table, throws ArrayIndexOutOfBoundsException.
        EditorConfig.Size size = EditorConfig.SizeProvider.getSizes(mode)[EditData.getInstance(context).cropType - 1];
        task.outputWidth = size.getWidth();
        task.outputHeight = size.getHeight();
        // Same byte rates as the space check of startExport, less 16,000 B/s of audio.
        task.bitRate = mode == 0 ? 16000000 : 8000000;
        task.outputTimeUs = 0;
        task.lastProgress = 0;
    }

    /**
     * µs per output frame: the frame time of the slowest clip.
     */
    public static float computeFrameStep(ExportTask task, Map clipFiles, List clipIds) {
        // Keeps the lowest positive frame rate among the listed clips: 30 and 23.976 give 23.976,
        // so a step of about 41,708 µs. Zero and negative rates are skipped, and when none is
        // left, 30 fps (33,333.3 µs) is used. Every id must map to a ClipFile; otherwise reading
        // frameRate from the null value throws.
        float frameRate = 0.0f;
        for (Object clipId : clipIds) {
            float rate = ((EditData.ClipFile) clipFiles.get(clipId)).frameRate;
            if (rate > 0.0f && (frameRate == 0.0f || rate < frameRate)) {
                frameRate = rate;
            }
        }
        if (frameRate == 0.0f) {
            frameRate = 30.0f;
        }
        task.frameStepUs = 1000000.0f / frameRate;
        return task.frameStepUs;
    }

    /**
     * H.264 encoder fed through its input Surface, which is handed back in surfaceRef.
     */
    public static MediaCodec createEncoder(ExportTask task, int mode, MediaCodecList codecList, AtomicReference surfaceRef) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", task.outputWidth, task.outputHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, task.bitRate);
        // The rate is the rounded inverse of the step: 41,708 µs gives 24, and 33,333.3 µs gives
        // 30.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(1000000.0f / task.frameStepUs));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // findEncoderForFormat can give null when no listed encoder accepts the format; the
        // type-based factory is then tried instead.
        String name = codecList.findEncoderForFormat(format);
        MediaCodec codec = name != null ? MediaCodec.createByCodecName(name) : MediaCodec.createEncoderByType("video/avc");
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface is only valid between configure and start, so this order is
            // fixed. The surface reaches the caller through surfaceRef before start runs.
            surfaceRef.set(codec.createInputSurface());
            codec.start();
        } catch (IllegalStateException | IllegalArgumentException e) {
            // The codec is released before rethrowing so a failed setup does not keep it. Failures
            // of the factory call itself happen before this block and propagate unchanged.
            codec.release();
            throw new IOException(e);
        }
        return codec;
    }

    /**
     * Decoder of the first video track, drawing into the given surface.
     */
    public static MediaCodec createDecoder(ExportTask task, MediaExtractor extractor, Surface surface) throws IOException {
        // Selects the first track whose MIME type starts with video/ and ignores the rest; the
        // extractor keeps that selection for the caller's reads.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                extractor.selectTrack(i);
                MediaCodec codec = MediaCodec.createDecoderByType(mime);
                try {
                    // Decoded frames are rendered into the given surface instead of being returned
                    // as byte buffers.
                    codec.configure(format, surface, null, 0);
                    codec.start();
                } catch (IllegalStateException | IllegalArgumentException e) {
                    codec.release();
                    throw new IOException(e);
                }
                return codec;
            }
        }
        // Reached only when no track is video.
        throw new IOException("no video track");
    }

    /**
     * Audio decoder for the given track format.
     */
    public static MediaCodec createDecoder(ExportTask task, MediaCodecList codecList, MediaFormat format) throws IOException {
        // Same fallback as the encoder: a null codec name leads to the factory for the format's
        // MIME type.
        String name = codecList.findDecoderForFormat(format);
        MediaCodec codec = name != null ? MediaCodec.createByCodecName(name) : MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        try {
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (IllegalStateException | IllegalArgumentException e) {
            codec.release();
            throw new IOException(e);
        }
        return codec;
    }

    /**
     * Index of the first audio track, or -1.
     */
    public static int findAudioTrack(MediaExtractor extractor) {
        // Returns at the first audio track, so any later audio track is never used.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                return i;
            }
        }
        return -1;
    }

    public static int selectAudioTrack(ExportTask task, MediaExtractor extractor) {
        int track = findAudioTrack(extractor);
        if (track >= 0) {
            // Nothing is selected when the file has no audio, and the -1 goes back to the caller.
            extractor.selectTrack(track);
        }
        return track;
    }

    /**
     * Adds the given encoder format as its track. The muxer starts once both tracks exist; the
     * caller waits for that, since no sample may be written before.
     */
    public static void setOutputFormat(ExportTask task, MediaFormat videoFormat, MediaFormat audioFormat) {
        synchronized (task) {
            // The < 0 checks let a repeated call skip adding the same track twice; the muxer does
            // not accept addTrack after it has started.
            if (videoFormat != null && task.videoTrack < 0) {
                task.videoTrack = task.muxer.addTrack(videoFormat);
            }
            if (audioFormat != null && task.audioTrack < 0) {
                task.audioTrack = task.muxer.addTrack(audioFormat);
            }
            // Whichever thread supplies the second format starts the muxer and wakes the thread
            // already waiting.
            if (task.videoTrack >= 0 && task.audioTrack >= 0 && !task.muxerStarted) {
                task.muxer.start();
                task.muxerStarted = true;
                task.notifyAll();
            }
            // wait releases the monitor for up to 100 ms per turn, so the other thread can add its
            // track. The loop also ends when the export stops or either track is already done.
            while (!task.muxerStarted && task.running && !task.audioDone && !task.videoDone) {
                try {
                    task.wait(100);
                } catch (InterruptedException e) {
                    // An interrupt returns at once and leaves running untouched.
                    return;
                }
            }
            // The other track ended without its format: nothing can be written, the export stops.
            if (!task.muxerStarted) {
                task.running = false;
            }
        }
    }

    /**
     * Clip boundary: each track reports the end of its clip and waits for the other; both go on
     * from nextStartUs, the later end. A call for both tracks (a stop) releases a waiter.
     */
    public static void advanceTimeline(ExportTask task, boolean audio, boolean video, long videoPtsUs, long audioPtsUs) {
        synchronized (task) {
            // A stop call passes both flags; it only wakes waiters and sets no boundary.
            if (audio && video) {
                task.notifyAll();
                return;
            }
            if (video) {
                task.videoAtBoundary = true;
                task.videoBoundaryUs = videoPtsUs;
            }
            if (audio) {
                task.audioAtBoundary = true;
                task.audioBoundaryUs = audioPtsUs;
            }
            if (task.videoAtBoundary && task.audioAtBoundary) {
                // Both tracks continue from the later end: video at 5,000,000 µs and audio at
                // 5,021,333 µs give 5,021,333.
                task.nextStartUs = Math.max(task.videoBoundaryUs, task.audioBoundaryUs);
                // The flags are cleared before the waiter is woken, so the next clip starts a
                // fresh pairing.
                task.videoAtBoundary = false;
                task.audioAtBoundary = false;
                task.boundaryCount++;
                task.notifyAll();
                return;
            }
            // The count seen on entry; a change means the other track arrived and nextStartUs is
            // set.
            int count = task.boundaryCount;
            // A lone track waits until the pair completes, the export stops or the other track is
            // done, because a finished track never reaches another boundary.
            while (count == task.boundaryCount && task.running && !(video ? task.audioDone : task.videoDone)) {
                try {
                    task.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (count == task.boundaryCount) {
                // With no partner, the track continues from its own end time.
                task.nextStartUs = video ? videoPtsUs : audioPtsUs;
            }
        }
    }

    /**
     * Frame time of one AAC frame (1024 samples).
     */
    public static long getDefaultFrameDurationUs(ExportTask task) {
        // Integer µs per 1024 samples: 48,000 Hz gives 21,333 and 44,100 Hz gives 23,219.
        // sampleRate must be set first, because 0 throws ArithmeticException.
        return 1024L * 1000000L / task.sampleRate;
    }

    public static void addAudioDurationUs(ExportTask task, long durationUs) {
        task.audioDurationUs += durationUs;
    }

    public static void releaseDecoding(ExportTask task, MediaExtractor extractor, MediaCodec decoder) {
        if (decoder != null) {
            try {
                // stop throws IllegalStateException when the codec is not in a state that allows
                // it; the exception is logged and release still runs.
                decoder.stop();
            } catch (IllegalStateException e) {
                Logger.debug("decoder stop: " + e);
            }
            decoder.release();
        }
        // The extractor is released after the decoder that reads from it.
        if (extractor != null) {
            extractor.release();
        }
    }

    public static void releaseEncoder(ExportTask task, MediaCodec encoder) {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (IllegalStateException e) {
                Logger.debug("encoder stop: " + e);
            }
            encoder.release();
        }
    }

    public static void releaseResources(ExportTask task, MediaCodec encoder, FrameRenderer renderer, EglCore eglCore) {
        releaseEncoder(task, encoder);
        renderer.release();
        eglCore.release();
    }

    /**
     * A track is done. When both are, the muxer is closed and the result goes to the UI thread:
     * a finished export is saved (MediaExportTask), a canceled one puts the preview back.
     */
    public static void finish(ExportTask task, boolean audio, boolean video) {
        // Marking a track done and testing for both share one lock, so only the call that
        // completes the pair gets past. notifyAll wakes a partner blocked in setOutputFormat or
        // advanceTimeline.
        synchronized (task) {
            if (audio) {
                task.audioDone = true;
            }
            if (video) {
                task.videoDone = true;
            }
            task.notifyAll();
            if (!task.audioDone || !task.videoDone) {
                return;
            }
        }
        // Muxer shutdown runs outside the lock; only one thread can reach it.
        boolean written = false;
        if (task.muxer != null) {
            try {
                // stop throws IllegalStateException when, for instance, the muxer never started,
                // and written then stays false; release runs either way.
                task.muxer.stop();
                written = true;
            } catch (IllegalStateException e) {
                Logger.error("muxer stop error : " + e);
            }
            task.muxer.release();
        }
        // With no listener nothing is reported, but the muxer has already been closed.
        ExportFailureListener listener = (ExportFailureListener) task.listener;
        if (listener == null) {
            return;
        }
        Handler handler = listener.previewActivity.uiHandler;
        // Still running and written posts MediaExportTask to the UI handler, unless the handler is
        // null. Still running but not written calls onExportFailed directly on this export thread.
        // Stopped and canceled posts PreviewResumeRunnable. A stop without cancel reports nothing
        // here.
        if (task.running) {
            if (!written) {
                listener.onExportFailed();
            } else if (handler != null) {
                handler.post(new MediaExportTask(listener));
            }
        } else if (task.canceled && handler != null) {
            handler.post(new PreviewResumeRunnable(listener));
        }
    }
}
