/*
 * Wraps one NativePlayer per prepared clip and receives its events. prepareWithUri builds and
 * prepares the player, publishes it under the lock and posts a seek to the start position on the
 * player's handler. It then notifies the host and may start playback. play, stop and release act
 * on the current player. Host calls and position reports reach the host only when listener is a
 * TrackingPreviewFragment.
 */
package playback;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import app.album.PositionReportRunnable;
import app.album.TrackingPreviewFragment;
import app.movie.ui.AbstractPreviewFragmentActivity;
import logging.Logger;
import media.player.NativePlayer;
import player.SeekTask;

/**
 * Runs one clip's NativePlayer for the preview fragment (its listener) and tells the fragment's
 * host when the player is ready, paused, and where it stands. State: 16 paused or stopped, 17
 * playing; read and written under the controller's lock.
 */
public class PlaybackController implements NativePlayer.EventListener {
    /** The fragment that shows the clip; CodecState reaches the host through it. */
    public interface PlaybackListener {
    }

    public final Context context;
    public PlaybackListener listener;
    public int state = 16;
    public NativePlayer nativePlayer;
    public boolean ready = false;
    /** Set while playback runs at a changed speed. */
    public boolean playing = false;
    public boolean frameUpdate = false;

    public PlaybackController(Context context) {
        this.context = context;
    }

    public void prepare(Uri movie, Surface surface, long startMs, float fps, boolean autoPlay, boolean speedActive) {
        prepareWithUri(movie, null, surface, startMs, fps, autoPlay, speedActive);
    }

    /** audio, when given, is the clip's converted audio file played instead of its own track. */
    public void prepareWithUri(Uri movie, Uri audio, Surface surface, long startMs, float fps, boolean autoPlay, boolean speedActive) {
        NativePlayer player = new NativePlayer(context, this);
        player.surface = surface;
        player.setDataSource(movie, audio);
        // On failure the half-built player is released and nothing is published, so nativePlayer
        // and ready keep their earlier values.
        if (!player.prepare()) {
            player.release();
            Logger.error("PlaybackController prepare failed");
            return;
        }
        TrackingPreviewFragment.PreviewHost host = getHost();
        // A tap on the preview's seek bar that switched to this clip gives the time to start at (negative: none).
        long tappedMs = host instanceof AbstractPreviewFragmentActivity ? host.getCurrentFrame() : -2L;
        // The player and ready are set together under the lock, so play and stop never see the new
        // player without its ready flag.
        synchronized (this) {
            nativePlayer = player;
            ready = true;
            playing = speedActive;
            state = 16;
        }
        player.seekPosition = tappedMs >= 0 ? tappedMs : startMs;
        // The initial seek runs on the player's handler thread, not here.
        player.handler.post(new SeekTask(player));
        if (host != null) {
            host.onTrackingPrepared();
        }
        // Auto play goes through play, so nothing starts if release has cleared ready in the
        // meantime.
        if (autoPlay) {
            play();
        }
    }

    private TrackingPreviewFragment.PreviewHost getHost() {
        return listener instanceof TrackingPreviewFragment ? ((TrackingPreviewFragment) listener).host : null;
    }

    public synchronized void play() {
        if (nativePlayer != null && ready) {
            nativePlayer.play();
            // State becomes 17 only when a ready player exists; otherwise the call does nothing.
            state = 17;
        }
    }

    public void resume() {
        play();
    }

    public void stop() {
        synchronized (this) {
            if (nativePlayer != null && ready) {
                // The pause and the move to state 16 happen under the lock, and state 16 is set
                // even with no player. The host is told only after the lock is released.
                nativePlayer.pause();
            }
            state = 16;
        }
        TrackingPreviewFragment.PreviewHost host = getHost();
        if (host != null) {
            host.onPlaybackPaused();
        }
    }

    public void stopPlayer() {
        stop();
    }

    public synchronized void release() {
        // With ready cleared, play does nothing until a new prepare.
        ready = false;
        state = 16;
        if (nativePlayer != null) {
            nativePlayer.release();
            nativePlayer = null;
        }
    }

    public synchronized long getPosition() {
        return nativePlayer != null ? nativePlayer.getPosition() : 0L;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setFrameUpdate(boolean frameUpdate) {
        this.frameUpdate = frameUpdate;
    }

    /** After each seek step the host gets the new position. */
    public void onSeekStep(boolean skipIfPossible) {
        // skipIfPossible is not used; every step reports its position.
        reportPosition();
    }

    @Override
    public void onFirstFrame() {
        reportPosition();
    }

    @Override
    public void onCodecError() {
        // A codec error is handled like a user stop: the player pauses and the host gets
        // onPlaybackPaused.
        stop();
    }

    private void reportPosition() {
        if (listener instanceof TrackingPreviewFragment) {
            TrackingPreviewFragment fragment = (TrackingPreviewFragment) listener;
            if (fragment.getActivity() != null) {
                // The report runs on the UI thread through the fragment's activity; it is skipped
                // when getActivity returns null.
                fragment.getActivity().runOnUiThread(new PositionReportRunnable(fragment));
            }
        }
    }
}
