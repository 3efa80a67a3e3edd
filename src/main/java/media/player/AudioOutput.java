/*
 * Wraps a streaming 16-bit PCM AudioTrack and the bookkeeping around it. The constructor sizes the
 * buffer and sets speed 1. The fields hold the queue of pending chunks and the playback flags.
 * getPositionUs turns the track's head position into media time, counted from seekTimeUs.
 */
package media.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;

import java.util.LinkedList;

/**
 * The audio side of the player: a streaming AudioTrack fed with decoded PCM chunks by
 * CodecState.writeAudio.
 */
public final class AudioOutput {
    public interface OutputCallback {
    }

    public static final class AudioChunk {
        public byte[] data;
        public int offset;
        public int size;
    }

    public AudioTrack audioTrack;
    public final int sampleRate;
    /** Bytes per frame: 2 bytes per 16-bit sample times the channel count. */
    public final int frameSize;
    public final int bufferFrames;
    public int framesWritten = 0;
    public int queuedBytes = 0;
    public final LinkedList<AudioChunk> chunks = new LinkedList<>();
    public boolean writePending = false;
    public boolean endOfStream = false;
    public boolean muted = false;
    public boolean seeking = false;
    public boolean stopAtPosition = false;
    public long seekTimeUs = 0;
    public long stopPositionUs = Long.MAX_VALUE;
    public OutputCallback outputCallback;

    public AudioOutput(int sampleRate, int channels, int bufferLength, boolean rebase) {
        this.sampleRate = sampleRate;
        this.frameSize = 2 * channels;
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is the largest of the platform minimum, the requested length and two frames.
        // For example, stereo with minSize 7680 and bufferLength 4096 gives 7680 bytes, so
        // bufferFrames is 7680 / 4 = 1920.
        int bufferSize = Math.max(Math.max(minSize, bufferLength), 2 * frameSize);
        this.bufferFrames = bufferSize / frameSize;
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // Playback params are set once so that the speed probe can read them back.
        this.audioTrack.setPlaybackParams(new PlaybackParams().setSpeed(1.0f));
    }

    /** The position of the frames played so far, counted from the last seek. */
    public long getPositionUs() {
        if (audioTrack == null) return seekTimeUs;
        // The head position is an unsigned 32-bit frame count; the mask keeps it positive after it
        // passes Integer.MAX_VALUE.
        long head = audioTrack.getPlaybackHeadPosition() & 0xffffffffL;
        if (seeking) {
            seeking = false;
        }
        // Converts frames to microseconds: 24000 frames at 48000 Hz add 500000 us to seekTimeUs.
        return seekTimeUs + head * 1000000L / sampleRate;
    }
}
