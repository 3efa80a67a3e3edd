/*
 * Drives the playback controls of a multi-clip edit: a seek bar and time text that span every clip
 * in the shared EditData play order, plus a play toggle and an aspect-ratio toggle. The bar's
 * progress is a position on the joined timeline. computeTotalDuration sets the bar's max and
 * computeCurrentOffset records where the current clip begins, so updateSeekBar and drags can map
 * between timeline and clip source time. A drag either seeks inside the current clip or hands a
 * clip change to the host through PlayerCallbacks, and inResetVideo and isSeeking hold back
 * player-driven progress updates while that happens. drawSegments overlays speed and tracking
 * ranges, sized by timeToPixels against the bar's width.
 */
package app.album;

import jp.co.draratro.imagingedgemobile.movie.R;
import android.os.Bundle;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.movie.core.EditorConfig.AspectRatio;
import app.movie.core.EditorConfig.Size;
import app.movie.core.EditorConfig.SizeProvider;
import app.movie.core.MediaUtils;
import app.movie.core.PlaybackSpeed;
import edit.data.EditData;
import edit.data.EditData.EditRange;
import edit.data.EditData.TimeSpan;
import logging.Logger;

public final class EditInfoFragment extends Fragment {

	public EditData movieList;
	public PlayerCallbacks callbacks;
	public ToggleButton playToggle;
	public ToggleButton resolutionToggle;
	public SeekBar seekBar;
	public TextView timeText;
	public AlertDialog dialog;
	/**
	 * Sum of the play durations of the clips in the play order; computeTotalDuration also makes it
	 * the seek bar's max.
	 */
	public long totalDuration;
	/**
	 * currentMovieStart is where the current clip begins on the joined timeline, and
	 * currentMovieSeekOffset is that clip's trim start; both come from computeCurrentOffset, so it
	 * must run again after currentIndex changes.
	 */
	public long currentMovieStart = 0, currentMovieSeekOffset = 0;
	public int currentIndex;
	/**
	 * Set when a drag leaves the current clip; while true, updateSeekBar leaves the bar alone,
	 * further drag events only retarget currentIndex, and releasing the bar disables it instead of
	 * seeking.
	 */
	public boolean inResetVideo = false;
	/**
	 * Set on touch down, and also while a clip change is pending; it stops updateSeekBar from
	 * moving the bar under the user's finger.
	 */
	public boolean isSeeking = false;
	public boolean canSeek = true;
	public boolean showEditInfo = false;

	public ConstraintLayout startSegmentsLayout, endSegmentsLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_player_control, container, false);

		playToggle = view.findViewById(R.id.playToggle);
		playToggle.setContentDescription(getString(R.string.play_and_pause));
		timeText = view.findViewById(R.id.timeText);
		timeText.setContentDescription(getString(R.string.play_time));
		seekBar = view.findViewById(R.id.seekBar);
		seekBar.setContentDescription(getString(R.string.seek_bar));
		resolutionToggle = view.findViewById(R.id.resolutionToggle);

		totalDuration = 0;
		seekBar.setMax((int) totalDuration);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());

		playToggle.setOnCheckedChangeListener(new ToggleCheckListener(this));

		resolutionToggle.setOnClickListener(new AspectRatioClickListener(this));

		// getArguments() must be non-null here; this flag decides whether drawSegments draws
		// anything.
		showEditInfo = getArguments()
				.getBoolean("is_need_show_edit_info", false);

		if(movieList!=null) {

			// Starts on the first clip in play order; with an empty order currentIndex keeps its
			// default value.
			if (!movieList.getPlayOrder().isEmpty()) {
				currentIndex = movieList.getPlayOrder().get(0);
			}

			// Shows the current crop type on the aspect toggle; an unmatched code leaves the
			// layout's own background.
			switch (AspectRatio.fromCode(movieList.cropType)) {
				case size16_9:
					resolutionToggle.setBackgroundResource(R.drawable.property_default);
					break;
				case size5_4:
					resolutionToggle.setBackgroundResource(R.mipmap.edit_aspect_5_4);
					break;
				case size1_1:
					resolutionToggle.setBackgroundResource(R.mipmap.edit_aspect_1_1);
					break;
				case size4_5:
					resolutionToggle.setBackgroundResource(R.drawable.property_full);
					break;
				case size9_16:
					resolutionToggle.setBackgroundResource(R.drawable.property_third);
					break;
				default:
					break;
			}
		}

		startSegmentsLayout = view.findViewById(R.id.start_segments_container);
		endSegmentsLayout = view.findViewById(R.id.end_segments_container);

		FrameLayout touchLayout = view.findViewById(R.id.video_touch_layout);
		touchLayout.setOnTouchListener(new VideoTouchListener(this));

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only a host that implements PlayerCallbacks receives seek and clip-change requests;
		// otherwise the drag handlers return early.
		if (context instanceof PlayerCallbacks) {
			callbacks = (PlayerCallbacks) context;
		} else {
			callbacks = null;
		}
		// onAttach runs before onCreateView, so movieList is set before the view reads the play
		// order.
		movieList = EditData.getInstance(context.getApplicationContext());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	public boolean trackingTouch = false;

	/**
	 * Update the seekbar progress after the playback timestamp of the current clip.
	 * 根据片段偏移，修改seekbar进度
	 *
	 * @param currentTimeMs current playback timestamp
	 */
	public void updateSeekBar(long currentTimeMs) {

		Logger.log("updateSeekBar check        InResetVideo:" + inResetVideo + ", IsSeeking:" + isSeeking + ", currentTime:" + currentTimeMs);

		EditRange range = movieList.getEditRange(currentIndex);
		if (range == null) return;

		// Time from the trim start to the player's timestamp, per getDurationBetween, is offset by
		// the clip's timeline start; e.g. a clip starting at 3000 with 1200 elapsed puts the bar
		// at 4200.
		int current = (int) range.getDurationBetween(range.trimRange.start, currentTimeMs);

		// Player updates are dropped while a drag or a clip change owns the bar, but the time text
		// still refreshes.
		if (!(inResetVideo || isSeeking)) {
			Logger.log("seekProgress debug        updateSeekBar       current:" + currentTimeMs);
			seekBar.setProgress((int) (current + currentMovieStart));
		}

		updateTimeText();
	}

	public boolean seekingNextMovie = false;

	/**
	 * seekbar seeking event's listener.
	 */
	public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(final SeekBar bar, int progress, boolean fromUser) {

			Logger.log("seekProgress debug        progress:" + progress + ", fromUser:" + fromUser + ", inResetVideo:" + inResetVideo);
			// Without a host (none given, or detached) a drag has nothing to seek.
			if (callbacks == null) return;

			if (fromUser && canSeek) {
				EditRange range = movieList.getEditRange(currentIndex);
				// Progress minus the clip's timeline start gives the time into the clip; this is
				// added to the speed-adjusted duration up to the trim start and converted back by
				// toSourceTime.
				long currentTime = range.toSourceTime(range.getSpeedAdjustedDuration(0, currentMovieSeekOffset) + (progress - currentMovieStart));
				if (!inResetVideo) {
					// Inside the current clip's trim range the host only seeks; outside it a clip
					// change starts.
					if (range.trimRange.start <= currentTime && currentTime <= range.trimRange.end) {
						Logger.log("seekProgress debug           seekSameMovie    noticeSeeking:" + currentTime);
						callbacks.seekTo((int) currentTime);
					} else {
						// Both flags are set before the host is called, so progress events fired
						// during the change take the else branch below.
						inResetVideo = true;
						seekingNextMovie = true;
						callbacks.seekToTime(-1);

						long start = 0;
						int next = 0;
						// Picks the first clip whose cumulative play duration exceeds the
						// progress, or the last clip if none does; e.g. with durations 3000 and
						// 5000, a progress of 4000 selects the second clip.
						for (int i : movieList.getPlayOrder()) {
							next = i;
							range = movieList.getEditRange(next);
							start += range.getPlayDuration();
							if (progress < start) {
								break;
							}
						}

						Logger.log("isNeedSeekNextMovie    will noticeSeekOverMovie    changeVideoindex old:" + currentIndex + ", next:" + next);
						currentIndex = next;
						callbacks.noticeSeekOverMovie(currentIndex);
					}
				} else {
					// A clip change is already pending, so only currentIndex and the time text
					// follow the drag; this branch sends no seek to the host.
					isSeeking = true;
					if (!(range.trimRange.start <= currentTime && currentTime <= range.trimRange.end)) {

						long start = 0;
						int next = 0;
						for (int i : movieList.getPlayOrder()) {
							next = i;
							range = movieList.getEditRange(next);
							start += range.getPlayDuration();
							if (progress < start) {
								break;
							}
						}

						Logger.log("isNeedSeekNextMovie        changeVideoindex   start    old:" + currentIndex + ", next:" + next);
						currentIndex = next;
						Logger.log("isNeedSeekNextMovie        changeVideoindex   end    old:" + currentIndex + ", next:" + next);

					}
					updateTimeText();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			trackingTouch = true;

			if (callbacks != null) {
				isSeeking = true;
				// The position within the clip (progress minus the clip's start) plus its trim
				// start is passed to the host as the seek origin.
				int currentTime = (int) (bar.getProgress() - currentMovieStart + currentMovieSeekOffset);
				callbacks.startSeek(currentTime);

				// The play controls stay disabled for the drag; enablePlayControls restores them.
				resetPlayToggle();
				Logger.log("playButtonState change    is false.");

				if (!playToggle.isChecked()) {
					playToggle.setAlpha(0.4f);
				}
				playToggle.setEnabled(false);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			trackingTouch = false;

			// A clip change started by this drag is still in flight, so the bar stays disabled and
			// no seek is sent.
			if (inResetVideo) {
				Logger.log("mSeekBar available check  :    seekBar will disable in onStopTrackingTouch");
				seekBar.setEnabled(false);
			}

			Logger.log("onStopTrackingTouch    inResetVideo:" + inResetVideo);
			if (callbacks == null || inResetVideo) return;

			EditData movieList = EditData.getInstance(bar.getContext());
			int start = 0;
			EditRange currentItem = null;
			int next = 0;
			// find the clip that contains the released progress; none if the progress lies past all clips
			for (int i : movieList.getPlayOrder()) {
				EditRange item = movieList.getEditRange(i);
				start += item.getPlayDuration();
				// Uses <=, so progress exactly at a clip's end stays in that clip; e.g. with
				// durations 3000 and 5000, a progress of 3000 selects the first clip.
				if (bar.getProgress() <= start) {
					next = i;
					currentItem = item;
					break;
				}
			}

			if (currentItem != null) {
				// Offset into the chosen clip: the progress minus the clip's timeline start; with
				// durations 3000 and 5000 and a progress of 4000, this is 4000 - 3000 = 1000.
				long nextStartTime = bar.getProgress() - (start - currentItem.getPlayDuration());
				// Adds the speed-adjusted duration up to the trim start, converts with
				// toSourceTime and clamps the result at 0.
				long currentTime = Math.max(currentItem.toSourceTime(currentItem.getSpeedAdjustedDuration(0, currentItem.trimRange.start) + nextStartTime), 0);
				// A clip other than the host's current one is loaded at the target time; the same
				// clip only seeks.
				if (next != callbacks.getCurrentIndex()) {
					callbacks.changeVideo(next, (int) (currentTime));
				} else {
					callbacks.seekToTime((int) (currentTime));
					// No clip change follows to re-enable the play controls the touch disabled.
					enablePlayControls();
				}
			}

		}
	}

	/**
	 * Walks the play order, adding the play durations of the clips before currentIndex into
	 * currentMovieStart, then stores the current clip's trim start; e.g. order [2, 0] with clip 2
	 * lasting 3000 and currentIndex 0 gives a start of 3000. If currentIndex is not in the order,
	 * the start becomes the total and the offset stays 0.
	 */
	public void computeCurrentOffset() {

		currentMovieStart = 0;

		currentMovieSeekOffset = 0;

		if (movieList != null) {
			for (int i : movieList.getPlayOrder()) {
				if (i != currentIndex) {
					final EditRange range = movieList.getEditRange(i);
					currentMovieStart += range.getPlayDuration();

                    continue;
				}
				currentMovieSeekOffset = movieList.getTrimRanges().get(i).start;
				break;
			}
		}
	}

	/**
	 * Changes the toggle button back to showing the play icon
	 */
	public void resetPlayToggle() {
		// Does nothing until onCreateView has set the toggle.
		if (playToggle != null) {
            playToggle.setChecked(false);
			playToggle.setBackgroundResource(R.drawable.controller_play);
            playToggle.setContentDescription(getString(R.string.play_and_pause));
		}
	}

	/**
	 * Computes the total duration of the video clip and updates the seek bar
	 */
	public void computeTotalDuration() {
		totalDuration = 0;
		if (movieList != null) {
			for (int i : movieList.getPlayOrder()) {
				EditRange range = movieList.getEditRange(i);
				totalDuration += range.getPlayDuration();
			}
		}
		// timeToPixels and drawSegments scale by this max, so this must run before them; without
		// EditData the max becomes 0.
		seekBar.setMax((int) totalDuration);
		seekBar.getProgress();

		updateTimeText();
	}

	/**
	 * Update time text based on seek bar's progress
	 */
	public void updateTimeText() {
		// Shows the bar's progress over the total duration, both formatted by MediaUtils, the
		// total in the long format.
		if (timeText != null) {
			timeText.setText(MediaUtils.formatDuration(seekBar.getProgress()) + " / "
					+ MediaUtils.formatDurationLong(totalDuration));
		}
	}

	/**
	 * Rebuilds both overlay rows from scratch: speed segments go in the start container and
	 * tracking segments in the end container, each placed after the play durations of the clips
	 * before it.
	 */
	public void drawSegments() {

		if (!showEditInfo) return;

		startSegmentsLayout.removeAllViews();
		endSegmentsLayout.removeAllViews();

		long currentOffset = 0;

		for (int i : movieList.getPlayOrder()) {

			//draw speed
			EditRange clip = movieList.getEditRange(i);

			TimeSpan trimSpan = clip.trimRange;

			if (clip.overlapsSpeedRange()) {
				if (getContext() != null) {
					TimeSpan speedSpan = clip.speedRange;
					//speed duration
					long duration = 0;
					//左边距
					long leftMargin = currentOffset;
					// A speed range that starts inside the trim shifts the margin by its distance
					// from the trim start and runs to the earlier end; e.g. trim 1000-6000 with
					// speed 2000-4000 shifts by 1000 and spans 2000 to 4000.
					if (trimSpan.start <= speedSpan.start && speedSpan.start < trimSpan.end) {
						leftMargin += (speedSpan.start - trimSpan.start);
						if (trimSpan.start < speedSpan.end && speedSpan.end <= trimSpan.end) {
							duration = clip.getDurationBetween(speedSpan.start, speedSpan.end);
						} else {
							duration = clip.getDurationBetween(speedSpan.start, trimSpan.end);
						}
					} else if (speedSpan.start < trimSpan.start) {
						// A speed range that starts before the trim covers the whole clip if it
						// reaches the trim end, and otherwise runs from the trim start to its own
						// end; ranges ending at or before the trim start, or starting at or after
						// the trim end, leave the duration at 0 and draw nothing.
						if (trimSpan.end <= speedSpan.end) {
							duration = clip.getPlayDuration();
						} else if (speedSpan.end > trimSpan.start) {
							duration = clip.getDurationBetween(trimSpan.start, speedSpan.end);
						}
					}
					if (0 < duration) {
						// The segment is inflated without a parent, then added, so getLayoutParams
						// returns the container's ConstraintLayout params before they are cast and
						// edited.
						ConstraintLayout segmentsLayout = (ConstraintLayout) View.inflate(getActivity(), R.layout.view_speed_segments_item, null);
						startSegmentsLayout.addView(segmentsLayout);
						ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) segmentsLayout.getLayoutParams();
						layoutParams.startToStart = startSegmentsLayout.getId();
						layoutParams.topToTop = startSegmentsLayout.getId();
						layoutParams.bottomToBottom = startSegmentsLayout.getId();
						layoutParams.setMarginStart(timeToPixels(leftMargin));
						layoutParams.width = timeToPixels(duration);
						layoutParams.height = (int) getResources()
								.getDimension(R.dimen.speed_segments_height);

						segmentsLayout.setLayoutParams(layoutParams);
						TextView textView = segmentsLayout.findViewById(R.id.speed_segments_text);

						float playRate = clip.playRate;
						String originSpeed = "";
						// Uses the label whose multiplier matches the play rate within 1e-4; an
						// unmatched rate gets an empty label.
						for (PlaybackSpeed value : PlaybackSpeed.values()) {
							if (Math.abs(value.multiplier - playRate) < 1e-4f) {
								originSpeed = value.label;
								break;
							}
						}
						textView.setText(originSpeed);
						// Measure width of text
						// to control visibility
						int width = timeToPixels(duration);
						int textViewWidth = (int) Layout.getDesiredWidth(textView.getText(), textView.getPaint());
						if (width < textViewWidth) {
							textView.setVisibility(View.INVISIBLE);
						}
					}
				}
			}

			//draw tracking
			if (clip.hasTrackingRange() && getContext() != null) {
				TimeSpan trackingSpan = clip.trackingRange;

				// Multiplies the tracking bounds by 1000 and divides them by the frame rate of the
				// clip's file before they are compared with the trim range.
				trackingSpan.start = (long) (trackingSpan.start * 1000.0f / movieList.getClipFiles().get(i).frameRate);
				trackingSpan.end = (long) (trackingSpan.end * 1000.0f / movieList.getClipFiles().get(i).frameRate);
				long duration = 0;
				long leftMargin = currentOffset;
				// Same placement rules as the speed segment, except that the margin is measured
				// with getDurationBetween from the trim start.
				if (trimSpan.start <= trackingSpan.start && trackingSpan.start < trimSpan.end) {
					leftMargin += clip.getDurationBetween(trimSpan.start, trackingSpan.start);
					if (trimSpan.start < trackingSpan.end && trackingSpan.end <= trimSpan.end) {
						duration = clip.getDurationBetween(trackingSpan.start, trackingSpan.end);
					} else {
						duration = clip.getDurationBetween(trackingSpan.start, trimSpan.end);
					}
				} else if (trackingSpan.start < trimSpan.start) {
					if (trimSpan.end <= trackingSpan.end) {
						duration = clip.getPlayDuration();
					} else if (trackingSpan.end > trimSpan.start) {
						duration = clip.getDurationBetween(trimSpan.start, trackingSpan.end);
					}
				}
				if (0 < duration) {
					ConstraintLayout segmentsLayout = (ConstraintLayout) View.inflate(getActivity(), R.layout.view_tracking_segments_item, null);
					endSegmentsLayout.addView(segmentsLayout);
					ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) segmentsLayout.getLayoutParams();
					layoutParams.startToStart = endSegmentsLayout.getId();
					layoutParams.topToTop = endSegmentsLayout.getId();
					layoutParams.bottomToBottom = endSegmentsLayout.getId();
					layoutParams.setMarginStart(timeToPixels(leftMargin));
					layoutParams.width = timeToPixels(duration);
					layoutParams.height = (int) getResources()
							.getDimension(R.dimen.tracking_segments_height);

					segmentsLayout.setLayoutParams(layoutParams);
					int width = timeToPixels(duration);
					int minTextWidth = (int) getResources().getDimension(R.dimen.tracking_segments_min_text_width);
					// A segment narrower than the minimum text width hides its tracking icon.
					if (width < minTextWidth) {
						View trackIcon = segmentsLayout.findViewById(R.id.tracking_icon);
						trackIcon.setVisibility(View.INVISIBLE);
					}
				}
			}
			// The offset advances by the clip's play duration whether or not a segment was drawn,
			// which keeps later segments in line with the timeline.
			currentOffset += clip.getPlayDuration();
		}
	}

	/**
	 * Scales a duration by the bar's pixel width over its max; e.g. max 10000, width 1000 px and a
	 * duration of 2500 give 250 px. The bar must be laid out and its max set by
	 * computeTotalDuration.
	 */
	public int timeToPixels(long duration) {
		float timeRatio = (float) duration / seekBar.getMax();
		float barWidth = seekBar.getWidth();
		
		return Math.round(barWidth * timeRatio);
	}

	/**
	 * Implemented by the host activity and picked up in onAttach. The fragment calls startSeek on
	 * touch down, seekTo for drags inside the clip, noticeSeekOverMovie when a drag leaves it, and
	 * seekToTime or changeVideo on release; getCurrentIndex decides whether a release needs a clip
	 * change.
	 */
	public interface PlayerCallbacks {
		void startSeek(int progress);

		void stopPlayback();

		void resumePlayback();

		void seekToTime(int currentTime);

		void noticeSeekOverMovie(int index);

		void seekTo(int time);

		void selectEditItem(AspectRatio cropType);

		void changeVideo(int index, int currentTime);

		int getCurrentIndex();

	}

	/**
	 * Undoes the disabling done in onStartTrackingTouch and onStopTrackingTouch.
	 */
	public void enablePlayControls() {
		playToggle.setEnabled(true);
		playToggle.setAlpha(1.0f);
		seekBar.setEnabled(true);
	}

	/**
	 * Reads the encoder's maximum size from the default shared preferences (0 when never stored)
	 * and hides the button when the size for its AspectRatio tag, taken from getSizes(1) at code -
	 * 1, exceeds either limit.
	 */
	public void hideUnsupportedResolution(final RadioButton radioButton) {
		if (getContext() != null) {
			int maxWidth = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("encoder_width_support", 0);
			int maxHeight = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("encoder_height_support", 0);

			AspectRatio type = (AspectRatio) radioButton.getTag();
			Size size = SizeProvider.getSizes(1)[type.code - 1];

			if (maxWidth >= size.getWidth() &&
					maxHeight >= size.getHeight()) {
				//do nothing
			} else {
				radioButton.setVisibility(View.GONE);
			}
		}
	}
}
