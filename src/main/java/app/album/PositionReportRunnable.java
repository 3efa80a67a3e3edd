/*
 * Runnable that reports the current clip's duration and the player's position to the host.
 */
package app.album;

import edit.data.EditData;

/**
 * 再生位置をホストへ通知する
 */
public final class PositionReportRunnable implements Runnable {
    public final TrackingPreviewFragment fragment;

    public  PositionReportRunnable(final TrackingPreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The clip is looked up from getActivity() and currentIndex before the null checks; a
        // missing clip skips the report.
        final EditData.ClipFile clip = EditData.getInstance(fragment.getActivity()).getClipFiles().get(fragment.currentIndex);
        if (null != fragment.player && null != fragment.host && null != clip) {
            fragment.host.onTimeRangeChanged(clip.durationMs, fragment.player.getPosition());
        }
    }
}
