/*
 * Runs one playback session. The constructor starts a handler thread for seek tasks. setDataSource
 * followed by prepare creates an extractor and a decoder for each wanted track: video under its
 * track index in codecStates, audio under 100 plus the index in audioCodecStates. play starts a
 * PlaybackLoop thread, and tick drains every decoder and writes audio. A software clock made of
 * clockBaseUs plus scaled elapsed real time is folded into clockBaseUs by pause, seek and setSpeed
 * before they change it. release tears down codecs, extractors and the thread.
 */
package media.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import logging.Logger;

/**
 * The clip player: MediaExtractor and MediaCodec per track (video to the preview surface, audio
 * to an AudioTrack through CodecState), driven by PlaybackLoop ticks on its own handler thread.
 * State: 0 idle, 1 prepared, 2 paused, 3 playing.
 */
public class NativePlayer implements CodecState.CodecHost, CodecState.PlaybackCallback {
    public interface EventListener {
        void onFirstFrame();

        void onCodecError();
    }

    public final Context context;
    public EventListener eventListener;
    /**
     * Concurrent maps, because seek iterates them on the handler thread while other methods run on
     * the caller's thread.
     */
    public final ConcurrentHashMap<Integer, CodecState> codecStates = new ConcurrentHashMap<>();
    /**
     * Keys are 100 plus the track index, so an audio key never equals a video key; for example,
     * track 1 is stored under 101.
     */
    public final ConcurrentHashMap<Integer, CodecState> audioCodecStates = new ConcurrentHashMap<>();
    public Surface surface;
    public Handler handler;
    public HandlerThread thread;
    public final AtomicInteger state = new AtomicInteger(0);
    public volatile boolean released = false;
    public volatile boolean stopRequested = false;
    public long seekPosition = 0;
    public final AtomicBoolean loadingNext = new AtomicBoolean(false);
    public boolean resumeAfterStop = false;
    public boolean tracking = false;
    public boolean externalControl = false;
    public float speed = 1.0f;
    public Uri videoUri;
    public Uri audioUri;
    /** Media time at which the clock was last started, and the real time of that start. */
    public long clockBaseUs = 0;
    /**
     * -1 means the clock is stopped, and getClockUs then returns clockBaseUs unchanged.
     */
    public long clockStartNanos = -1;

    public NativePlayer(Context context, EventListener eventListener) {
        this.context = context;
        this.eventListener = eventListener;
        this.thread = new HandlerThread("NativePlayer");
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    public void setDataSource(Uri videoUri, Uri audioUri) {
        this.videoUri = videoUri;
        this.audioUri = audioUri;
    }

    /** Opens the extractors and starts one codec per video and audio track. */
    public boolean prepare() {
        try {
            // When a separate audio file is given, the video file's audio tracks are skipped, so
            // only the separate audio plays.
            addTracks(videoUri, audioUri == null);
            if (audioUri != null) {
                addTracks(audioUri, true);
            }
        } catch (IOException e) {
            Logger.error("NativePlayer prepare failed: " + e.getMessage());
            return false;
        }
        state.set(1);
        return true;
    }

    private void addTracks(Uri uri, boolean withAudio) throws IOException {
        // A throwaway extractor reads only the track count. Each wanted track then gets its own
        // extractor with just that track selected, so tracks are read and seeked independently.
        MediaExtractor probe = new MediaExtractor();
        probe.setDataSource(context, uri, null);
        int count = probe.getTrackCount();
        probe.release();
        for (int i = 0; i < count; i++) {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(context, uri, null);
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Video tracks are taken only from the object passed as videoUri, by reference
            // comparison.
            boolean video = mime.startsWith("video/") && uri == videoUri;
            boolean audio = mime.startsWith("audio/") && withAudio;
            if (!video && !audio) {
                extractor.release();
                continue;
            }
            extractor.selectTrack(i);
            MediaCodec codec = MediaCodec.createDecoderByType(mime);
            // Video decodes straight to surface, which must be set before prepare; audio decodes
            // to buffers.
            codec.configure(format, video ? surface : null, null, 0);
            CodecState codecState = new CodecState(this, extractor, i, format, codec, 0, speed, this);
            if (video) {
                codecStates.put(i, codecState);
            } else {
                audioCodecStates.put(100 + i, codecState);
            }
            codecState.start();
        }
    }

    public void play() {
        if (released) return;
        clockStartNanos = System.nanoTime();
        // Only a change into state 3 from another state starts a PlaybackLoop thread; repeated
        // calls while playing start none.
        if (state.getAndSet(3) != 3) {
            stopRequested = false;
            new Thread(new PlaybackLoop(this), "PlaybackLoop").start();
        }
    }

    public void pause() {
        // Folding the elapsed time into clockBaseUs before clearing clockStartNanos holds the
        // clock at the paused position until play restarts it.
        clockBaseUs = getClockUs();
        clockStartNanos = -1;
        state.set(2);
        stopRequested = true;
    }

    public void stop() {
        pause();
        // A pause followed by a seek to 0, so the clock and every track end at the start.
        seek(0);
    }

    public void tick() {
        for (CodecState codecState : codecStates.values()) {
            // Every video codec is pumped first; each audio codec is then pumped and, if it has an
            // AudioOutput, writes to it.
            codecState.pumpOutput(-1);
        }
        for (CodecState codecState : audioCodecStates.values()) {
            codecState.pumpOutput(-1);
            if (codecState.audioOutput != null) {
                codecState.writeAudio();
            }
        }
    }

    /** The playback clock: media time advancing with real time times the speed while playing. */
    public long getClockUs() {
        if (clockStartNanos < 0) return clockBaseUs;
        // Elapsed nanoseconds become microseconds and are scaled by speed: 2 s of real time at
        // speed 0.5 adds 2000000 * 0.5 = 1000000 us.
        return clockBaseUs + (long) ((System.nanoTime() - clockStartNanos) / 1000L * speed);
    }

    public long toClockUs(long ptsUs) {
        return ptsUs;
    }

    /** The position of the last handled video frame, in ms. */
    public long getPosition() {
        for (CodecState codecState : codecStates.values()) {
            // Uses only the first video codec in the map's iteration order. Until that codec has
            // handled a frame (lastPresentationTimeUs below 0), it falls back to clockBaseUs. With
            // no video codec, the running clock is used.
            return codecState.lastPresentationTimeUs < 0 ? clockBaseUs / 1000 : codecState.lastPresentationTimeUs / 1000;
        }
        return getClockUs() / 1000;
    }

    public void setSpeed(float speed) {
        // The clock is rebased at the old speed before the speed changes, so time already played
        // is not rescaled; for example, 4 s played at 1.0 stays 4000000 us when switching to 2.0.
        clockBaseUs = getClockUs();
        if (clockStartNanos >= 0) clockStartNanos = System.nanoTime();
        this.speed = speed;
        for (CodecState codecState : audioCodecStates.values()) {
            AudioOutput output = codecState.audioOutput;
            if (output != null && output.audioTrack != null) {
                try {
                    // AudioTrack throws IllegalArgumentException for params it does not accept.
                    // That is only logged, and the track keeps its old speed while the clock uses
                    // the new one.
                    output.audioTrack.setPlaybackParams(output.audioTrack.getPlaybackParams().setSpeed(speed));
                } catch (IllegalArgumentException e) {
                    Logger.warn("setSpeed AudioTrack.setPlaybackParams");
                }
            }
        }
    }

    /** Shows the frame at the current position again (after a surface or clip change). */
    public void loadVideo() {
        seekPosition = getPosition();
        // The seek runs later on the handler thread, not on the caller's thread.
        handler.post(new player.SeekTask(this));
    }

    /** Marks every codec as seeking so a running seek step loop ends before the next seek. */
    public void prepareSeek() {
        for (CodecState codecState : codecStates.values()) {
            codecState.seekPending.set(false);
        }
    }

    /** Moves every track to ms and renders the video frame there. */
    public void seek(long ms) {
        // The clock stands at ms before the frame there is rendered, since the video track's
        // catch-up with the clock would otherwise render the frame at the old position.
        clockBaseUs = ms * 1000;
        if (clockStartNanos >= 0) clockStartNanos = System.nanoTime();
        for (CodecState codecState : audioCodecStates.values()) {
            // Audio tracks are all moved, in microseconds, before any video track is seeked and
            // rendered in ms.
            codecState.seekTo(ms * 1000);
        }
        for (CodecState codecState : codecStates.values()) {
            codecState.seekToMs(ms);
            codecState.seekRender(ms);
            codecState.initialFramePending = true;
        }
        // The clock is set again and clockStartNanos restarted after the codecs have seeked and
        // rendered, so the time those steps took is not counted as playback.
        clockBaseUs = ms * 1000;
        if (clockStartNanos >= 0) clockStartNanos = System.nanoTime();
    }

    /** Shows the position ms. */
    public void playNext(int ms) {
        seekPosition = ms;
        // Tasks already posted to the handler are dropped first, so only the latest requested
        // position is shown.
        handler.removeCallbacksAndMessages(null);
        handler.post(new player.SeekTask(this));
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
        for (CodecState codecState : codecStates.values()) {
            // Video codecs sync to audio only while tracking is off.
            codecState.audioSyncEnabled = !tracking;
        }
    }

    public void setExternalControl(boolean externalControl) {
        this.externalControl = externalControl;
    }

    public void onCodecError() {
        Logger.error("NativePlayer codec error");
        if (eventListener != null) eventListener.onCodecError();
    }

    public void onFirstFrame() {
        if (eventListener != null) eventListener.onFirstFrame();
    }

    public void onFrameRendered() {
    }

    public void release() {
        // The flags are set before teardown, so play returns early from now on.
        released = true;
        stopRequested = true;
        state.set(0);
        for (CodecState codecState : codecStates.values()) {
            codecState.release();
            // The player owns each extractor and releases it after its codec.
            codecState.extractor.release();
        }
        for (CodecState codecState : audioCodecStates.values()) {
            codecState.release();
            codecState.extractor.release();
        }
        codecStates.clear();
        audioCodecStates.clear();
        // quitSafely lets messages that are already due run before the looper stops.
        thread.quitSafely();
    }
}
