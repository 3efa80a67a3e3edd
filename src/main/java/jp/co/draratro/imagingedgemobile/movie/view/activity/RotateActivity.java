/*
 * Lets the user rotate the preview frame from a bottom panel. onInitialized attaches a
 * BottomPanelFragment and, unless a preference is set, shows a confirmation dialog with a
 * checkbox. Pressing a rotate button marks changes and starts a java.util.Timer that fires after
 * 500 ms and then every 100 ms until release cancels it. onTrackingStarted saves the current
 * angle, and onBeforeExit restores it. Seek requests show a frame-out label for two seconds
 * through messageHandler.
 */
package jp.co.draratro.imagingedgemobile.movie.view.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.view.customview.PreviewSurfaceView;

import app.movie.core.EditorConfig;

import app.movie.ui.BasePlaybackActivity;
import app.movie.ui.RotateFrameDialogListener;
import app.movie.ui.RotateProgressTask;

import app.album.BottomPanelFragment;
import app.album.DoneClickListener;

public class RotateActivity extends BasePlaybackActivity implements BottomPanelFragment.BottomPanelListener {

    public BottomPanelFragment rotateFragment;
    /**
     * Last angle applied; each step first re-reads the preview's angle, so this cached value only
     * accumulates alone while playerFragment is null.
     */
    public float rotateDegree;
    /**
     * Captured in onTrackingStarted and put back by onBeforeExit, so leaving the screen restores
     * the angle from when tracking began.
     */
    public float savedDegree;
    public Timer leftRotateTimer;
    public Timer rightRotateTimer;

    /**
     * The dialog is posted to rootView so it runs after the view is attached. The preference is
     * read as a boolean, and its default false shows the dialog; the checkbox is handed to
     * RotateFrameDialogListener.
     */
    @Override
    public void onInitialized() {
        rotateFragment = new BottomPanelFragment();
        rootView.post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean shown = pref.getBoolean("frame_rotate_dialog_show_count", false);
                if (!shown) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RotateActivity.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_comfirm_checkbox, null);
                    CheckBox dialogCheckBox = dialogView.findViewById(R.id.frame_dialog_checkbox);
                    alertDialogBuilder.setView(dialogView)
                            .setMessage(R.string.dialog_message_define_frame_rotate)
                            .setPositiveButton(R.string.button_close,
                                    new RotateFrameDialogListener(RotateActivity.this, dialogCheckBox))
                            .show();
                }
            }
        });
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out whatever fragment is in the grip layout, and show makes sure the new
        // one is visible once the transaction commits.
        fragmentTransaction.replace(R.id.edit_grip_layout, rotateFragment);
        fragmentTransaction.show(rotateFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onRotateLeftReleased() {
        // This expects onRotateLeftPressed to have created the timer. A cancelled java.util.Timer
        // cannot schedule again, so each press makes a new one.
        leftRotateTimer.cancel();
        rotateFragment.rotatingLeft = false;
    }

    /**
     * Like the left release, this needs the timer that onRotateRightPressed created.
     */
    @Override
    public void onRotateRightReleased() {
        rightRotateTimer.cancel();
        rotateFragment.rotatingRight = false;
    }

    /**
     * Ticks run on the Timer's own thread, starting 500 ms after the press and repeating every 100
     * ms through RotateProgressTask.
     */
    @Override
    public void onRotateRightPressed() {
        rotateFragment.rotatingRight = true;
        updateButtonStyle();
        rightRotateTimer = new Timer();
        rightRotateTimer.schedule(new RotateProgressTask(this), 500, 100);
    }

    @Override
    public void onBeforeExit() {
        if (null != playerFragment) {
            playerFragment.setRotation(savedDegree);
        }
    }

    /**
     * Work is moved to the UI thread. The preview is switched to tracking mode 2 with rendering
     * suspended, and the angle at that moment is kept for onBeforeExit.
     */
    @Override
    public void onTrackingStarted() {
        super.onTrackingStarted();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != playerFragment) {
                    playerFragment.previewView.setIsTrackingPage(true);
                    PreviewSurfaceView surfaceView = playerFragment.previewView;
                    surfaceView.trackingMode = 2;
                    surfaceView.renderSuspended = true;
                    savedDegree = surfaceView.getRotateDegree();
                }
            }
        });
    }

    @Override
    public void onPlayerReady() {

    }

    /**
     * Example: preview at 10.0 becomes 10.2 and the field ends at 10.2; the double sum is cast
     * back to float.
     */
    @Override
    public void onRotateRightStep() {
        if (null != playerFragment) {
            rotateDegree = playerFragment.previewView.getRotateDegree();
            playerFragment.setRotation((float) (rotateDegree + 0.2));
        }
        rotateDegree += 0.2;
    }

    @Override
    public EditorConfig.EditTool getPlayMode() {
        return EditorConfig.EditTool.ROTATE;
    }

    /**
     * The trackball is finished with true before confirmExit(true) runs.
     */
    @Override
    public void onDoneClicked() {
        if (null != playerFragment) {
            playerFragment.previewView.renderer.finishTrackball(true);
        }
        confirmExit(true);
    }

    /**
     * Reset restyles the done bar first, marking changes, then sets the angle back to 0.
     */
    @Override
    public void onResetClicked() {
        updateButtonStyle();
        if (null != playerFragment) {
            playerFragment.setRotation(0);
        }
    }

    @Override
    public void onOverlayUpdated() {
        updateButtonStyle();
    }

    /**
     * Pending messages are removed so an earlier hide cannot cut the new display short. Example:
     * seeks at 0 s and 1.5 s keep the label visible until 3.5 s.
     */
    @Override
    public void onSeekRequested() {
        messageHandler.removeCallbacksAndMessages(null);
        messageHandler.sendMessage(Message.obtain(messageHandler, 1, null));
        messageHandler.sendEmptyMessageDelayed(2, 2000L);
    }

    /**
     * Created without a looper argument, so it is bound to the thread that constructs the
     * activity; message 1 shows the label, and message 2 hides it.
     */
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Show the progress label
                    BottomPanelFragment fragment = rotateFragment;
                    TextView label = fragment.progressLabel;
                    if (label != null) {
                        label.setText(R.string.msg_frame_out);
                        fragment.progressLabel.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 2: {
                    // Hide the progress label
                    View label = rotateFragment.progressLabel;
                    if (label != null) {
                        label.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Mirror of onRotateRightStep: it subtracts 0.2 from the preview's current angle.
     */
    @Override
    public void onRotateLeftStep() {
        if (null != playerFragment) {
            rotateDegree = playerFragment.previewView.getRotateDegree();
            playerFragment.setRotation((float) (rotateDegree - 0.2));
        }
        rotateDegree -= 0.2;
    }

    public final void updateButtonStyle() {
        // Any rotation marks unsaved changes and turns the done bar active.
        hasUnsavedChanges = true;
        BottomPanelFragment fragment = rotateFragment;
        // The done bar is restyled only while the fragment is attached and its bar exists;
        // hasUnsavedChanges is set either way.
        if (fragment.getContext() != null) {
            View doneBar = fragment.doneBar;
            if (doneBar != null) {
                doneBar.setBackground(fragment.getContext().getDrawable(R.drawable.release_main_bar));
                TextView doneText = fragment.doneBar.findViewById(R.id.res_button);
                Context context = fragment.getContext();
                doneText.setTextColor(context.getColor(R.color.rotate_done_text));
                fragment.doneBar.setOnClickListener(new DoneClickListener(fragment));
            }
        }
    }

    /**
     * Each tick subtracts 1.0. Example: holding for 1.5 s gives ticks at 0.5, 0.6 … 1.5 s, 11 in
     * all, so the angle drops by 11.0.
     */
    @Override
    public void onRotateLeftPressed() {
        rotateFragment.rotatingLeft = true;
        updateButtonStyle();
        leftRotateTimer = new Timer();
        leftRotateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (null != playerFragment) {
                    rotateDegree = playerFragment.previewView.getRotateDegree();
                    playerFragment.setRotation(rotateDegree - 1.0f);
                }
                rotateDegree -= 1.0f;
            }
        }, 500, 100);
    }
}
