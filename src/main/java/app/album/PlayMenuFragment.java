/*
 * Speed menu that lets the host switch playback between quarter, half, double and normal speed.
 * The host attaches as PlayMenuCallbacks. onCreateView binds three speed labels and five rows,
 * gives four rows click listeners and leaves the done row without one. highlightItem first runs a
 * reset of the label colors on the UI thread, then colors the label of the chosen speed, using the
 * host as the Context. supportedSpeeds decides which labels the reset may touch, and
 * showMessageDialog shows a message dialog with one button.
 */
package app.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import jp.co.draratro.imagingedgemobile.movie.R;

import app.movie.core.PlaybackSpeed;

import java.util.ArrayList;

/**
 * 再生メニュー
 */

public final class PlayMenuFragment extends Fragment {
    /**
     * Set in onAttach only when the host implements PlayMenuCallbacks and cleared in onDetach;
     * highlightItem also casts it to Context.
     */
    public PlayMenuCallbacks callbacks;

    public TextView quarterSpeedText;
    public TextView halfSpeedText;
    public TextView doubleSpeedText;

    public ConstraintLayout quarterSpeedLayout;
    public ConstraintLayout halfSpeedLayout;
    public ConstraintLayout doubleSpeedLayout;
    public ConstraintLayout speedOffLayout;
    public ConstraintLayout doneLayout;

    /**
     * Speeds whose labels refreshColors may reset; isUnsupported treats a null list as supporting
     * none.
     */
    public ArrayList<PlaybackSpeed> supportedSpeeds;

    /**
     * メニュー操作のコールバック
     */
    public interface PlayMenuCallbacks {
        void onDoubleSpeedSelected();

        void onSpeedOffSelected();

        void onQuarterSpeedSelected();

        void onHalfSpeedSelected();

        void onClose();
    }

    /**
     * 親アクティビティへ接続
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof PlayMenuCallbacks) {
            this.callbacks = (PlayMenuCallbacks) context;
        } else {
            this.callbacks = null;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View frame = inflater.inflate(R.layout.fragment_play_menu, container, false);

        quarterSpeedText = frame.findViewById(R.id.resetText);
        halfSpeedText = frame.findViewById(R.id.infoText);
        doubleSpeedText = frame.findViewById(R.id.retryText);

        quarterSpeedLayout = frame.findViewById(R.id.resetLayout);
        halfSpeedLayout = frame.findViewById(R.id.infoLayout);
        doubleSpeedLayout = frame.findViewById(R.id.controlLayout);
        speedOffLayout = frame.findViewById(R.id.retryLayout);
        doneLayout = frame.findViewById(R.id.otherLayout);

        // Each speed row gets its own listener; doneLayout gets none, so a click on it does
        // nothing here.
        quarterSpeedLayout.setOnClickListener(new QuarterSpeedClickListener(this));
        halfSpeedLayout.setOnClickListener(new HalfSpeedClickListener(this));
        doubleSpeedLayout.setOnClickListener(new DoubleSpeedClickListener(this));
        speedOffLayout.setOnClickListener(new SpeedOffClickListener(this));
        doneLayout.setOnClickListener(null);

        return frame;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * 選択された再生モードの文字色を変更する
     *
     * @param speed 再生モード
     */
    public void highlightItem(final PlaybackSpeed speed) {
        refreshColors();
        // A null speed gets only the reset.
        if (null == speed) {
            return;
        }
        // x2 colors doubleSpeedText, x05 colors halfSpeedText, x025 colors quarterSpeedText. Other speeds only get
        // the reset.
        switch (speed) {
        case x2:
            if (null != doubleSpeedText) {
                // The host is cast to Context for the color lookup, so the fragment must be
                // attached to a host that implements the callbacks.
                doubleSpeedText.setTextColor(((Context) callbacks).getColor(R.color.white));
            }
            break;
        case x05:
            if (null != halfSpeedText) {
                halfSpeedText.setTextColor(((Context) callbacks).getColor(R.color.white));
            }
            break;
        case x025:
            if (null != quarterSpeedText) {
                quarterSpeedText.setTextColor(((Context) callbacks).getColor(R.color.white));
            }
            break;
        default:
            break;
        }
    }

    /**
     * 一覧に含まれる再生モードの文字色を戻す
     */
    public void refreshColors() {
        // Returns without changing anything when getActivity() gives no activity.
        final Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        // runOnUiThread runs the block straight away when called on the UI thread and queues it
        // when called from any other thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != quarterSpeedText) {
                    if (!isUnsupported(PlayMenuFragment.this, PlaybackSpeed.x025)) {
                        // -1 is the ARGB int 0xFFFFFFFF, opaque white; labels of unsupported
                        // speeds keep their current color.
                        quarterSpeedText.setTextColor(-1);
                    }
                }
                if (null != halfSpeedText) {
                    if (!isUnsupported(PlayMenuFragment.this, PlaybackSpeed.x05)) {
                        halfSpeedText.setTextColor(-1);
                    }
                }
                if (null != doubleSpeedText) {
                    if (!isUnsupported(PlayMenuFragment.this, PlaybackSpeed.x2)) {
                        doubleSpeedText.setTextColor(-1);
                    }
                }
            }
        });
    }

    /**
     * True when the list is null or lacks the speed, so a null list treats every speed as
     * unsupported.
     */
    public static boolean isUnsupported(final PlayMenuFragment fragment, final PlaybackSpeed speed) {
        return null == fragment.supportedSpeeds || !fragment.supportedSpeeds.contains(speed);
    }

    /**
     * メッセージダイアログを表示する
     */
    public static void showMessageDialog(final PlayMenuFragment fragment) {
        // Uses the fragment's context, so the fragment must be attached; the OK button has no
        // listener and only dismisses the dialog.
        new AlertDialog.Builder(fragment.getContext()).setMessage(R.string.menu_dialog_message).setPositiveButton(R.string.menu_dialog_ok, null).show();
    }
}
