/*
 * Finds the clip in movieIndexes that holds the host's playback time, then restarts playback at
 * that clip and keeps the current play state.
 */
package app.album;

import edit.data.EditData;

/**
 * seekToSegmentのスレッド
 */

public final class SegmentSeekRunnable implements Runnable {
    public final TrackingPreviewFragment fragment;

    public  SegmentSeekRunnable(final TrackingPreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        int seekIndex = fragment.currentIndex;
        long start = 0;
        final long timeMs = null != fragment.host ? fragment.host.getPlaybackDuration() : 0;
        // Adds up the play durations in order. For example, durations 3000 and 5000 with a time of
        // 4000 stop at the second index. A time past the total keeps currentIndex.
        for (final int i : fragment.movieIndexes) {
            start += EditData.getInstance(fragment.getActivity()).getEditRange(i).getPlayDuration();
            if (timeMs <= start) {
                seekIndex = i;
                break;
            }
        }
        final boolean wasPlaying;
        synchronized (fragment.player) {
            wasPlaying = fragment.player.state == 17;
        }
        fragment.restartPlayback(seekIndex, wasPlaying);
    }
}
