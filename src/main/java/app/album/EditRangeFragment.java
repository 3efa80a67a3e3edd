/*
 * Drives the range editor under the movie player: a seek bar, a play toggle, time labels and a
 * container of range overlays (trim, speed, tracking and selectable trim) built from the current
 * clip's EditData. The host context is expected to implement the listener interfaces;
 * bindCallbacks casts it on attach, and onDetach clears the listeners. onCreate reads the tool and
 * clip index from the arguments, onCreateView wires the widgets, and rebuildRangeViews clears and
 * repopulates the overlays for the active tool. Seek bar drags reach the PlaybackListener through
 * ProgressListener.
 */
package app.album;

import jp.co.draratro.imagingedgemobile.movie.R;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import app.movie.core.EditorConfig;
import app.movie.core.MediaUtils;
import app.movie.core.PlaybackSpeed;
import edit.data.EditData;
import jp.co.draratro.imagingedgemobile.movie.common.SelectTrimRangeView;
import jp.co.draratro.imagingedgemobile.movie.common.SpeedRangeView;
import jp.co.draratro.imagingedgemobile.movie.common.TrackingRangeView;
import jp.co.draratro.imagingedgemobile.movie.common.TrimRangeView;

public final class EditRangeFragment extends androidx.fragment.app.Fragment {

    /**
     * Set only when the tool with ordinal 0 is active; rebuildRangeViews does not clear it.
     */
    public SelectTrimRangeView selectRangeView = null;
    /**
     * Time maximum handed to every new range view, and the divisor that turns seek bar progress
     * into a 0 to 1 fraction.
     */
    public int duration;
    public TrackingRangeView trackingRangeView = null;

    public TrimRangeListener trimListener;

    public SpeedRangeView speedRangeView = null;

    public TrackingRangeListener trackingListener;
    public PlaybackListener playbackListener;
    /**
     * Stays -1 until the arguments supply current_play_index; it indexes the clip files and the
     * trim ranges.
     */
    public int currentIndex = -1;
    /**
     * True when the arguments name any tool other than PREVIEW; it selects the tool-specific
     * branch of rebuildRangeViews.
     */
    public boolean hasActivityMode = false;
    /**
     * While true, the create methods skip their commit callbacks; rebuildRangeViews sets it for
     * its whole run.
     */
    public boolean suppressCallbacks = false;
    public boolean isActive = true;
    public RelativeLayout container;
    public EditData rangeData;
    public EditorConfig.EditTool editMode;
    public ToggleButton toggleButton;
    public ConstraintLayout infoLayout;
    public SeekBar seekBar;
    public SpeedRangeListener speedListener;
    public TextView timeText;
    /**
     * Set when a seek bar drag starts and cleared by pauseControls.
     */
    public boolean userSeeking = false;
    /**
     * Keeps a single speed view. The first call inflates it, sizes it to duration and appends it
     * to the container; later calls only update the speed and redraw. Unless callbacks are
     * suppressed, it commits the current range as progress fraction times getMax(): for example, a
     * left progress of 0.25 with a max of 8000 commits a start of 2000.
     */
    public final SpeedRangeView createSpeedRangeView(final Context context, PlaybackSpeed speed) {
        View v;
        SpeedRangeView r;
        if (speedRangeView == null) {
            v = View.inflate(context, R.layout.edit_list_speed_range_view, null);
            speedRangeView = (SpeedRangeView)v;
            r = speedRangeView;
            r.setTimeMax(duration);
            // An index of -1 appends the view after any existing children.
            container.addView(v, -1);
            speedRangeView.setSpeed(speed);
        } else {
            r = speedRangeView;
            r.setSpeed(speed);
            r.invalidate();
        }
        if (!suppressCallbacks) {
            if (playbackListener != null) {
                long startTimeMsec = (long)(speedRangeView.getLeftProgress() * speedRangeView.getMax());
                long endTimeMsec = (long)(speedRangeView.getRightProgress() * speedRangeView.getMax());
                speedListener.onRangeCommitted(startTimeMsec, endTimeMsec, speedRangeView.getPlayRate());
            }
        }
        return speedRangeView;
    }

    /**
     * Unlike the speed view, each call inflates and adds a new tracking view. Both ends start at
     * the seek bar position, so progress 3000 with a duration of 12000 places them at 0.25;
     * duration must be non-zero for the fraction to be finite.
     */
    public final TrackingRangeView createTrackingRangeView(final Context context) {
        View v = View.inflate(context, R.layout.edit_list_tracking_range_view, null);
        trackingRangeView = (TrackingRangeView) v;
        TrackingRangeView r = trackingRangeView;
        r.setTimeMax(duration);
        r.setStartPoint((float)seekBar.getProgress() / (float) duration);
        r.setRightProgress((float)seekBar.getProgress() / (float) duration);
        container.addView(v);
        return r;
    }

    /**
     * Each call appends a new trim view. rebuildRangeViews calls it twice to shade the parts of
     * the clip outside the trim range. The view's initial range is committed unless callbacks are
     * suppressed.
     */
    public final TrimRangeView createTrimRangeView(final Context context) {
        View v = View.inflate(context, R.layout.edit_list_range_view_v2, null);
        TrimRangeView r = (TrimRangeView) v;
        r.setTimeMax(duration);
        container.addView(v);
        if (!suppressCallbacks) {
            if (playbackListener != null) {
                long startTimeMsec = (long) (r.getLeftProgress() * r.getMax());
                long endTimeMsec = (long) (r.getRightProgress() * r.getMax());
                trimListener.onRangeCommitted(startTimeMsec, endTimeMsec);
            }
        }
        return r;
    }
    /**
     * Does nothing if there is no tracking view; otherwise it notifies the tracking listener, then
     * removes the view and drops the reference so a later create starts fresh.
     */
    public void removeTrackingRangeView() {
        if (trackingRangeView == null) {
            return;
        }
        long startTimeMsec = (long)(trackingRangeView.getLeftProgress() * trackingRangeView.getMax());
        long endTimeMsec =(long) (trackingRangeView.getRightProgress() * trackingRangeView.getMax());
        trackingListener.onRangeRemoved();
        container.removeView(trackingRangeView);
        trackingRangeView = null;
    }
    /**
     * toggleButton is assigned together with seekBar in onCreateView, so only seekBar is checked.
     */
    public void setControlsEnabled(boolean isEnabled) {

        if (seekBar != null) {
            seekBar.setEnabled(isEnabled);
            toggleButton.setEnabled(isEnabled);

        }
    }
    /**
     * Each listener is the context if it implements that interface and null otherwise, so a host
     * may implement any subset of them.
     */
    public final void bindCallbacks(Context context) {
        playbackListener = (context instanceof PlaybackListener) ? (PlaybackListener) context : null;

        trimListener = (context instanceof TrimRangeListener) ? (TrimRangeListener) context : null;

        speedListener = (context instanceof SpeedRangeListener) ? (SpeedRangeListener) context : null;

        trackingListener = (context instanceof TrackingRangeListener) ? (TrackingRangeListener) context : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bindCallbacks(context);
        // The shared EditData is fetched through the application context; rebuildRangeViews and
        // onCreateView read clip files and ranges from it.
        rangeData = EditData.getInstance(context.getApplicationContext());
    }
    /**
     * Does nothing before onCreateView has assigned the toggle. Unchecking a checked toggle also
     * fires its change listener.
     */
    public void resetToggle() {
        ToggleButton toggle = toggleButton;
        if (toggle != null) {
            toggle.setChecked(false);
            toggle.setBackgroundResource(R.drawable.edit_top_movie_play);
        }
    }

    /** Playback was paused from outside: the toggle shows play and no seek is in progress. */
    public void pauseControls() {
        resetToggle();
        userSeeking = false;
    }
    /**
     * Rebinds the listeners and passes the context to whichever range views currently exist.
     */
    public void attachEventListeners(Context context) {
        bindCallbacks(context);
        if (selectRangeView != null) {
            selectRangeView.setEventListener(context);
        }
        if (speedRangeView != null) {
            speedRangeView.setEventListener(context);
        }
        if (trackingRangeView != null) {
            trackingRangeView.setEventListener(context);
        }
    }

    /**
     * The arguments bundle must be present. Without activity_name, editMode stays null,
     * hasActivityMode stays false and currentIndex stays -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg.containsKey("activity_name")) {
            editMode = (EditorConfig.EditTool)arg.getSerializable("activity_name");
            if (editMode != EditorConfig.EditTool.PREVIEW) {
                hasActivityMode = true;
            }
            currentIndex = arg.getInt("current_play_index");
        }
    }

    /**
     * The first argument goes to the edit_time_min view and the second to edit_time_hour, both
     * formatted by MediaUtils.formatDurationLong.
     */
    public final void updateTimeLabels(final long durationMs, final long presentationMs) {
        final TextView totalDuration = infoLayout.findViewById(R.id.edit_time_hour);
        totalDuration.setText(MediaUtils.formatDurationLong(presentationMs));
        final TextView currentTime = infoLayout.findViewById(R.id.edit_time_min);
        currentTime.setText(MediaUtils.formatDurationLong(durationMs));
    }

    /**
     * Removes every overlay, forgets the speed and tracking views, then rebuilds the overlays for
     * the given clip. Each early return resets suppressCallbacks so later create calls can fire
     * again.
     */
    public final void rebuildRangeViews(Context context, final int index, final float speedMultiplier) {
        // Because the flag stays set until the end, none of the create calls below fire commit
        // callbacks during a rebuild.
        suppressCallbacks = true;

        container.removeAllViews();
        speedRangeView = null;
        trackingRangeView = null;

        // A -1 index means no clip is selected; a null rangeData means the fragment has been
        // detached.
        if (index == -1 || rangeData == null) {
            suppressCallbacks = false;
            return;
        }

        final EditData.EditRange editRange = playbackListener.getTrimData();
        if (editRange == null) {
            suppressCallbacks = false;
            return;
        }

        final int clipIndex = index;
        boolean hasMode = hasActivityMode;
        final EditData.TimeSpan trimRange = editRange.trimRange;

        // Preview path: two trim views with handles hidden shade 0 to the trim start and the trim
        // end to the clip's full length. Speed and tracking views are shown only if those ranges
        // exist, and the speed view is made non-interactive.
        if (!hasMode) {
            TrimRangeView tv = createTrimRangeView(context);
            tv.setProgressRange(0, trimRange.start);
            tv.hideHandles();
            tv = createTrimRangeView(context);
            tv.setProgressRange(trimRange.end, rangeData.getClipFiles().get(clipIndex).durationMs);
            tv.hideHandles();
            if (editRange.hasSpeedRange()) {
                SpeedRangeView sv = createSpeedRangeView(context, PlaybackSpeed.fromMultiplier(editRange.playRate));
                float speedMax = sv.timeMax;
                // Speed bounds are divided directly by the view's timeMax: a speed start of 3000
                // with a timeMax of 12000 gives 0.25.
                sv.leftProgress = editRange.speedRange.start / speedMax;
                sv.rightProgress = editRange.speedRange.end / speedMax;
                sv.invalidate();
                sv.interactive = false;
                sv.invalidate();
            }
            if (editRange.hasTrackingRange()) {
                TrackingRangeView tr = createTrackingRangeView(context);
                // Tracking bounds are divided by speedMultiplier and scaled by 1000 before being
                // turned into a fraction: a start of 4 with multiplier 2 gives 2000, which is 0.25
                // of a timeMax of 8000.
                float trackingStart = (editRange.trackingRange.start / speedMultiplier) * 1000.0f;
                float trackingEnd = (editRange.trackingRange.end / speedMultiplier) * 1000.0f;
                float trackingMax = tr.timeMax;
                tr.leftProgress = trackingStart / trackingMax;
                tr.rightProgress = trackingEnd / trackingMax;
                tr.invalidate();
                tr.invalidate();
            }
            suppressCallbacks = false;
            return;
        }

        final EditorConfig.EditTool activeTool = editMode;
        if (activeTool != null) {
            // Tool ordinals: 0 shows the trim selector, 1 the speed range, 2 and 4 to 6 the tracking range
            switch (activeTool.ordinal()) {
                // The same shaded trim views are drawn as in the preview path, but the tracking
                // view keeps its default interactivity.
                case 2:
                case 4:
                case 5:
                case 6: {
                    TrimRangeView tv = createTrimRangeView(context);
                    tv.setProgressRange(0, trimRange.start);
                    tv.hideHandles();
                    tv = createTrimRangeView(context);
                    tv.setProgressRange(trimRange.end, rangeData.getClipFiles().get(clipIndex).durationMs);
                    tv.hideHandles();
                    if (editRange.hasTrackingRange()) {
                        TrackingRangeView tr = createTrackingRangeView(context);
                        float trackingStart = (editRange.trackingRange.start / speedMultiplier) * 1000.0f;
                        float trackingEnd = (editRange.trackingRange.end / speedMultiplier) * 1000.0f;
                        float trackingMax = tr.timeMax;
                        tr.leftProgress = trackingStart / trackingMax;
                        tr.rightProgress = trackingEnd / trackingMax;
                        tr.invalidate();
                    }
                    break;
                }
                // The speed view is left interactive, and the speed listener is told the stored
                // speed so the host matches the view.
                case 1: {
                    TrimRangeView tv = createTrimRangeView(context);
                    tv.setProgressRange(0, trimRange.start);
                    tv.hideHandles();
                    tv = createTrimRangeView(context);
                    tv.setProgressRange(trimRange.end, rangeData.getClipFiles().get(clipIndex).durationMs);
                    tv.hideHandles();
                    if (editRange.hasSpeedRange()) {
                        SpeedRangeView sv = createSpeedRangeView(context, PlaybackSpeed.fromMultiplier(editRange.playRate));
                        float speedMax = sv.timeMax;
                        sv.leftProgress = editRange.speedRange.start / speedMax;
                        sv.rightProgress = editRange.speedRange.end / speedMax;
                        sv.invalidate();
                        if (speedListener != null) {
                            speedListener.onSpeedChanged(PlaybackSpeed.fromMultiplier(editRange.playRate));
                        }
                    }
                    break;
                }
                // Shows the restore control and a selectable trim view whose handles are placed at
                // the stored trim range: a trim of 2000 to 6000 with a timeMax of 8000 gives 0.25
                // to 0.75.
                case 0: {
                    getView().findViewById(R.id.edit_range_restore).setVisibility(View.VISIBLE);
                    View view = View.inflate(context, R.layout.edit_list_range_view_v3, null);
                    SelectTrimRangeView tv = (SelectTrimRangeView)view;
                    selectRangeView = tv;
                    SelectTrimRangeView r = selectRangeView;
                    r.setTimeMax(duration);
                    if (container.getChildCount() > 0) {
                        container.addView(view, 0);
                    } else {
                        container.addView(view);
                    }
                    // suppressCallbacks is still true at this point, so this commit is skipped
                    // during a rebuild.
                    if (!suppressCallbacks) {
                        if (playbackListener != null) {
                            long startTimeMsec = (long) (selectRangeView.getLeftProgress() * selectRangeView.getMax());
                            long endTimeMsec = (long) (selectRangeView.getRightProgress() * selectRangeView.getMax());
                            trimListener.onRangeCommitted(startTimeMsec, endTimeMsec);
                        }
                    }
                    float selectMax = selectRangeView.timeMax;
                    selectRangeView.leftProgress = editRange.trimRange.start / selectMax;
                    selectRangeView.rightProgress = editRange.trimRange.end / selectMax;
                    selectRangeView.invalidate();
                    break;
                }
                default:
                    break;
            }
        }
        suppressCallbacks = false;
    }

    /**
     * Implemented by the host; receives the speed range in milliseconds with its play rate, and
     * speed changes.
     */
    public interface SpeedRangeListener {
        void onRangeCommitted(long speedStartMsec, long speedEndMsec, float playRate);

        void onSpeedViewRemoved();

        void onSpeedChanged(PlaybackSpeed speed);
    }

    /**
     * Forwards seek bar events to the PlaybackListener. Progress changes caused by code are
     * ignored, and nothing happens while no PlaybackListener is bound.
     */
    public final class ProgressListener
            implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            if (fromUser && playbackListener != null) {
                // currentIndex must index an existing clip file, because its length supplies the
                // total shown after the slash.
                long totalMsec = rangeData.getClipFiles().get(currentIndex).durationMs;
                String timeDuration = MediaUtils.formatDuration(progress)+ " / " + MediaUtils.formatDurationLong(totalMsec);
                timeText.setText(timeDuration);
                playbackListener.seekToTime(progress);
            }

        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            if (playbackListener != null) {
                // Starting a drag resets the toggle to play, dims it when unchecked and disables
                // it; this listener does not re-enable it.
                userSeeking = true;
                playbackListener.startSeek(seekBar.getProgress());
                resetToggle();
                if (toggleButton != null) {
                    if (!toggleButton.isChecked()) {
                        toggleButton.setAlpha(0.4f);
                    }
                    toggleButton.setEnabled(false);
                }
            }
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            if (playbackListener != null) {
                // The final seek uses the position where the drag stopped.
                playbackListener.seekTo(seekBar.getProgress());
            }
        }
    }

    /**
     * Wires the seek bar, toggle and labels. For TRIM, the labels show the trimmed length and the
     * full clip length: a trim of 1000 to 5000 on a 9000 clip gives 4000 and 9000. For
     * CHANGE_SPEED, they show the play duration and the trimmed length. Other tools hide the info
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_list_layout_range_view, container, false);
        this.container = view.findViewById(R.id.range_view);
        seekBar = view.findViewById(R.id.seek_bar);
        ProgressListener progressListener = new ProgressListener();
        seekBar.setOnSeekBarChangeListener(progressListener);
        toggleButton = view.findViewById(R.id.button_play);
        toggleButton.setContentDescription(getString(R.string.text_play));
        timeText = view.findViewById(R.id.time);
        infoLayout = view.findViewById(R.id.range_edit_create);
        if (editMode == EditorConfig.EditTool.TRIM) {
            timeText.setVisibility(View.GONE);
            // A trim range entry must exist for currentIndex, because timeSpan is dereferenced
            // without a null check.
            final java.util.HashMap<Integer, EditData.TimeSpan> trimRanges = rangeData.getTrimRanges();
            EditData.TimeSpan timeSpan = trimRanges.get(currentIndex);
            long durationMs = timeSpan.end - timeSpan.start;
            long presentationMs = rangeData.getClipFiles().get(currentIndex).durationMs;
            updateTimeLabels(durationMs, presentationMs);
        } else if (editMode == EditorConfig.EditTool.CHANGE_SPEED) {
            timeText.setVisibility(View.GONE);
            EditData.EditRange editRange = rangeData.getEditRange(currentIndex);
            long durationMs = editRange.getPlayDuration();
            long presentationMs = editRange.trimRange.end - editRange.trimRange.start;
            updateTimeLabels(durationMs, presentationMs);
        } else {
            infoLayout.setVisibility(View.GONE);
        }
        ToggleButton.OnCheckedChangeListener onCheckedChangeListener = new CheckedChangeListener(this);
        toggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        return view;
    }

    /**
     * Clearing rangeData makes a later rebuildRangeViews return at its early exit.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        playbackListener = null;
        trimListener = null;
        speedListener = null;
        trackingListener = null;
        rangeData = null;
    }

    /**
     * Host playback control; positions come from seek bar progress, and getTrimData supplies the
     * range that rebuildRangeViews draws.
     */
    public interface PlaybackListener {

        void resumePlayback();

        void seekToTime(int posMsec);

        void stopPlayback();

        EditData.EditRange getTrimData();

        void startSeek(int posMsec);

        void seekTo(int posMsec);
    }

    public interface TrackingRangeListener {
        void onRangeRemoved();
    }

    public interface TrimRangeListener {
        void onRangeCommitted(long speedStartMsec, long speedEndMsec);
    }

    public interface RangeListener {}
}
