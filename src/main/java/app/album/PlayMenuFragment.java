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
    public PlayMenuCallbacks callbacks;

    public TextView resetText;
    public TextView infoText;
    public TextView retryText;

    public ConstraintLayout resetLayout;
    public ConstraintLayout infoLayout;
    public ConstraintLayout controlLayout;
    public ConstraintLayout retryLayout;
    public ConstraintLayout otherLayout;

    /**
     * refreshColors sets speeds in this list to color -1 (0xFFFFFFFF). A null list counts as
     * empty.
     */
    public ArrayList<PlaybackSpeed> finishedSpeeds;

    /**
     * メニュー操作のコールバック
     */
    public interface PlayMenuCallbacks {
        void onReplay();

        void onRetry();

        void onSave();

        void onShare();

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

        resetText = frame.findViewById(R.id.resetText);
        infoText = frame.findViewById(R.id.infoText);
        retryText = frame.findViewById(R.id.retryText);

        resetLayout = frame.findViewById(R.id.resetLayout);
        infoLayout = frame.findViewById(R.id.infoLayout);
        controlLayout = frame.findViewById(R.id.controlLayout);
        retryLayout = frame.findViewById(R.id.retryLayout);
        otherLayout = frame.findViewById(R.id.otherLayout);

        resetLayout.setOnClickListener(new ResetClickListener(this));
        infoLayout.setOnClickListener(new ShowInfoClickListener(this));
        controlLayout.setOnClickListener(new ControlClickListener(this));
        retryLayout.setOnClickListener(new MenuRetryClickListener(this));
        otherLayout.setOnClickListener(null);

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
        // If called off the UI thread, the reset is posted and can land after the highlight below.
        // On the UI thread it runs at once.
        refreshColors();
        if (null == speed) {
            return;
        }
        // x2 colors retryText, x05 colors infoText, x025 colors resetText. Other speeds only get
        // the reset.
        switch (speed) {
        case x2:
            if (null != retryText) {
                retryText.setTextColor(((Context) callbacks).getColor(R.color.white));
            }
            break;
        case x05:
            if (null != infoText) {
                infoText.setTextColor(((Context) callbacks).getColor(R.color.white));
            }
            break;
        case x025:
            if (null != resetText) {
                resetText.setTextColor(((Context) callbacks).getColor(R.color.white));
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

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != resetText) {
                    if (!isNotFinished(PlayMenuFragment.this, PlaybackSpeed.x025)) {
                        resetText.setTextColor(-1);
                    }
                }
                if (null != infoText) {
                    if (!isNotFinished(PlayMenuFragment.this, PlaybackSpeed.x05)) {
                        infoText.setTextColor(-1);
                    }
                }
                if (null != retryText) {
                    if (!isNotFinished(PlayMenuFragment.this, PlaybackSpeed.x2)) {
                        retryText.setTextColor(-1);
                    }
                }
            }
        });
    }

    /**
     * True when the list is null or lacks the speed, so a null list treats every speed as not
     * finished.
     */
    public static boolean isNotFinished(final PlayMenuFragment fragment, final PlaybackSpeed speed) {
        return null == fragment.finishedSpeeds || !fragment.finishedSpeeds.contains(speed);
    }

    /**
     * メッセージダイアログを表示する
     */
    public static void showMessageDialog(final PlayMenuFragment fragment) {
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(fragment.getContext()).setMessage(R.string.menu_dialog_message).setPositiveButton(R.string.menu_dialog_ok, null).show();
    }
}
