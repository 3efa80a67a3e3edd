/*
 * Handles one playback tick for the tracking preview. It first reports the current clip's duration
 * and this tick's position to the host. Then, when no switch, reset or seek is under way and the
 * player is in the required state, it runs the checks for the current edit tool against the tick
 * time.
 */
package app.album;

import edit.data.EditData;
import logging.Logger;

public final class PlaybackTickRunnable implements Runnable {
    public final TrackingPreviewFragment fragment;
    public final long nanos;
    public final long time;

    public  PlaybackTickRunnable(final TrackingPreviewFragment fragment, final long nanos, final long time) {
        this.fragment = fragment;
        this.nanos = nanos;
        this.time = time;
    }

    @Override
    public void run() {
        if (fragment.player != null && fragment.getContext() != null) {
            final EditData.ClipFile clip = EditData.getInstance(fragment.getContext()).getClipFiles().get(fragment.currentIndex);
            if (clip != null) {
                final long length = clip.durationMs;
                // nanos becomes milliseconds through two divisions; for example, 2,500,000,000 ns
                // gives 2500 ms.
                final long positionMs = nanos / 1000 / 1000;
                fragment.host.onTimeRangeChanged(length, positionMs);
            }
        }
        // The host still gets the position above during a switch or reset; only the tool updates
        // below are skipped.
        if (fragment.movieSwitched || fragment.resetting || !fragment.isAdded()) {
            return;
        }
        if (fragment.player == null || fragment.seekPending) {
            return;
        }
        int state;
        // The state is read under the player's lock, and only state 17 lets the tool updates run.
        synchronized (fragment.player) {
            state = fragment.player.state;
        }
        if (state != 17 || fragment.movieConfig == null) {
            return;
        }
        if (fragment.editTool == null) {
            Logger.warn("mActivity name is null");
            return;
        }
        // Ordinal 0 runs only the end check. Ordinals 1 and 3 add the speed phase unless the end
        // was reached, and 3 also adds the tracking phase. Ordinal 2 runs only the tracking phase.
        switch (fragment.editTool.ordinal()) {
            case 0:
                fragment.isAtEnd(time);
                break;
            case 1:
                if (fragment.isAtEnd(time)) {
                    break;
                }
                fragment.updateSpeedPhase(time);
                break;
            case 2:
                fragment.updateTrackingPhase(time);
                break;
            case 3:
                if (fragment.isAtEnd(time)) {
                    break;
                }
                fragment.updateSpeedPhase(time);
                fragment.updateTrackingPhase(time);
                break;
            default:
                break;
        }
    }
}
