/*
 * Drives the playback-speed editing screen. onInitialized shows a one-time hint dialog and places
 * a PlayMenuFragment in the changespeed container, and the speed menu callbacks then create or
 * remove a speed range view in controlsFragment. Range callbacks write the chosen span and rate
 * into playerFragment.movieConfig, push it back through setMovieConfig and refresh the time
 * labels. Most edit callbacks call applyButtonStyle first, which activates the done bar. On close,
 * the stored range from EditData goes to setPlayRate with true, the edited range with false, and
 * then confirmExit(true) runs.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.common.SpeedRangeView;

import app.movie.core.EditorConfig;
import app.movie.core.PlaybackSpeed;
import edit.data.EditData;
import app.movie.ui.BasePlaybackActivity;
import app.movie.ui.ChangeSpeedDialogListener;
import app.album.EditRangeFragment;
import app.album.MenuViewClickListener;
import app.album.PlayMenuFragment;

public class ChangeSpeedActivity extends BasePlaybackActivity implements PlayMenuFragment.PlayMenuCallbacks, EditRangeFragment.SpeedRangeListener, SpeedRangeView.SpeedRangeListener {

    /**
     * Created in onInitialized, and the speed callbacks dereference it without a check, so they
     * rely on onInitialized having run first; onMovieIndexChanged is the one method here that
     * tests it for null.
     */
    public PlayMenuFragment changeSpeedFragment = null;

    @Override
    public EditorConfig.EditTool getPlayMode() {
        return EditorConfig.EditTool.CHANGE_SPEED;
    }

    @Override
    public void onInitialized() {
        changeSpeedFragment = new PlayMenuFragment();
        // Posting to rootView runs the dialog code later on the UI thread, after this method has
        // returned; the OK button gets a ChangeSpeedDialogListener built with the dialog's
        // checkbox.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // A missing key reads as false, so the hint shows until something stores true
                // under this key.
                boolean check = prefs.getBoolean("speed_dialog_show_count", false);
                if (!check) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangeSpeedActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.change_speed_dialog_layout, null);

                    CheckBox checkBox = dialogLayout.findViewById(R.id.change_speed_checkbox);

                    builder.setView(dialogLayout)
                            .setMessage(R.string.dialog_msg_frame_speed)
                            .setPositiveButton(R.string.mtrl_picker_ok, new ChangeSpeedDialogListener(ChangeSpeedActivity.this, checkBox))
                            .show();
                }
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace swaps out whatever fragment already sits in changespeed_container, and commit is
        // asynchronous, so the fragment may not be attached yet when this method returns;
        // applyButtonStyle's getContext check covers that window.
        transaction.replace(R.id.changespeed_container, changeSpeedFragment);
        transaction.show(changeSpeedFragment);
        transaction.commit();
    }

    @Override
    public void onPlayerReady() {
        controlsFragment.attachEventListeners(this);
    }

    @Override
    public void onSpeedChanged(final PlaybackSpeed item) {
        changeSpeedFragment.highlightItem(item);
    }

    @Override
    public void onQuarterSpeedSelected() {
        applyButtonStyle();
        // The three speed selectors differ only in the PlaybackSpeed passed (x025, x05 or x2);
        // each marks the edit through applyButtonStyle before the range view is created.
        controlsFragment.createSpeedRangeView(this, PlaybackSpeed.x025);
    }

    @Override
    public void onHalfSpeedSelected() {
        applyButtonStyle();
        controlsFragment.createSpeedRangeView(this, PlaybackSpeed.x05);
    }

    @Override
    public void onDoubleSpeedSelected() {
        applyButtonStyle();
        controlsFragment.createSpeedRangeView(this, PlaybackSpeed.x2);
    }

    @Override
    public void onSpeedOffSelected() {
        applyButtonStyle();
        EditRangeFragment fragment = controlsFragment;
        SpeedRangeView rangeView = fragment.speedRangeView;
        // Only acts when a range view exists. It notifies the fragment's speedListener, detaches
        // the view from its container and nulls the field, so a second "off" selection finds null
        // and does nothing.
        if (rangeView != null) {
            EditRangeFragment.SpeedRangeListener listener = fragment.speedListener;
            rangeView.getLeftProgress();
            fragment.speedRangeView.getMax();
            fragment.speedRangeView.getRightProgress();
            fragment.speedRangeView.getMax();
            fragment.speedRangeView.getPlayRate();
            listener.onSpeedViewRemoved();
            fragment.container.removeView(fragment.speedRangeView);
            fragment.speedRangeView = null;
        }
    }

    @Override
    public void onSupportedSpeedsUpdated(final ArrayList<PlaybackSpeed> speeds) {
        // Updates fragment view state, so it runs on the UI thread. After storing the new list it
        // re-highlights the current clip's rate, and skips that step when no movieConfig is loaded
        // yet.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeSpeedFragment.supportedSpeeds = speeds;
                changeSpeedFragment.refreshColors();

                final EditData.EditRange config = playerFragment.movieConfig;
                if(config != null) {
                    // fromMultiplier maps the stored playRate back to a menu item;
                    // onSpeedViewRemoved stores 0 when the clip has no speed range.
                    changeSpeedFragment.highlightItem(PlaybackSpeed.fromMultiplier(config.playRate));
                }
            }
        });
    }

    @Override
    public void onMovieIndexChanged(int index) {
        // The base class handles the index change first, so the highlight below reads the
        // movieConfig of the new clip.
        super.onMovieIndexChanged(index);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditData.EditRange config = playerFragment.movieConfig;
                if(config != null && changeSpeedFragment != null) {
                    changeSpeedFragment.highlightItem(PlaybackSpeed.fromMultiplier(config.playRate));
                }
            }
        });
    }

    @Override
    public void onRangeDragStarted(long pos) {
        // Sets userSeeking and passes the drag position to the player; the long position is
        // narrowed to int here, while seekTo in onRangeDragging receives the full long.
        controlsFragment.resetToggle();
        controlsFragment.userSeeking = true;
        playerFragment.onSeekStarted((int)pos);
    }

    @Override
    public void onOverlayUpdated() {
        applyButtonStyle();
    }

    @Override
    public void onRangeDragging(long pos) {
        // Keeps the seek bar and the player frame in step with the dragged handle.
        controlsFragment.seekBar.setProgress((int)pos);
        playerFragment.seekTo(pos);
    }

    @Override
    public void onSpeedViewRemoved() {
        applyButtonStyle();
        // Assumes movieConfig is non-null. Clearing speedRange and setting playRate to 0 removes
        // the speed edit, and both time labels then show the trim length, e.g. a trim of 2000 to
        // 7000 gives 5000 and 5000.
        EditData.EditRange range = playerFragment.movieConfig;
        range.speedRange = null;
        range.playRate = 0;

        playerFragment.setMovieConfig(range);

        EditData.TimeSpan trimSpan = range.trimRange;
        long duration = trimSpan.end - trimSpan.start;
        controlsFragment.updateTimeLabels(duration, duration);
    }

    @Override
    public void onRangeCommitted(long start, long end, float speed) {
        applyButtonStyle();

        EditData.EditRange range = playerFragment.movieConfig;
        // An existing span is updated in place, otherwise a new TimeSpan is created, so the config
        // holds at most one speed range.
        if(range.hasSpeedRange()) {
            range.speedRange.start = start;
            range.speedRange.end = end;
        } else {
            range.speedRange = new EditData.TimeSpan(start, end);
        }

        range.playRate = speed;
        playerFragment.setMovieConfig(range);

        // The first label takes getPlayDuration() of the updated config and the second the raw
        // trim length, unlike onSpeedViewRemoved, which passes the trim length for both.
        long playDuration = range.getPlayDuration();
        EditData.TimeSpan trimSpan = range.trimRange;
        controlsFragment.updateTimeLabels(playDuration, trimSpan.end - trimSpan.start);

        // previewViewをシークバーの位置に合わせる
        playerFragment.selectMovie(controlsFragment.seekBar.getProgress());
    }

    /**
     * Every edit callback calls this first, so any change sets hasUnsavedChanges. The menu bar is
     * restyled and made tappable only when fragment.getContext() and its menu view are present.
     */
    public void applyButtonStyle() {
        hasUnsavedChanges = true;
        PlayMenuFragment fragment = changeSpeedFragment;
        if (fragment.getContext() != null) {
            View menuView = fragment.doneLayout;
            if (menuView != null) {
                FrameLayout background = menuView.findViewById(R.id.menu_done_bar);
                if (background != null) {
                    background.setBackground(fragment.getContext().getDrawable(R.drawable.release_main_bar));
                    TextView label = fragment.doneLayout.findViewById(R.id.menu_done_text);
                    Context context = fragment.getContext();
                    label.setTextColor(context.getColor(R.color.white));
                    fragment.doneLayout.setOnClickListener(new MenuViewClickListener(fragment));
                }
            }
        }
    }

    @Override
    public void onClose() {
        // The previously stored range is replayed with the final flag true, and then the edited
        // one with false. The second call is skipped when the new span is absent or zero length,
        // e.g. start 3000 and end 3000. Both calls use clip.index, not currentIndex.
        EditData editData = EditData.getInstance(getApplicationContext());
        EditData.ClipFile clip = editData.getClipFiles().get(currentIndex);
        EditData.EditRange oldRange = editData.getEditRange(currentIndex);
        EditData.EditRange newRange = playerFragment.movieConfig;

        if (oldRange.hasSpeedRange()) {
            editData.setPlayRate(clip.index, oldRange.speedRange.start, oldRange.speedRange.end, oldRange.playRate, true);
        }
        if (newRange.hasSpeedRange() && (newRange.speedRange.end - newRange.speedRange.start != 0)) {
            editData.setPlayRate(clip.index, newRange.speedRange.start, newRange.speedRange.end, newRange.playRate, false);
        }

        confirmExit(true);
    }
}
