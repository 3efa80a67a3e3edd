/*
 * Shows an error panel over playback and passes its clicks to the host activity through
 * ErrorPanelCallbacks. onAttach stores the host as callbacks when it implements the interface.
 * onCreateView inflates the views, sets the starting visibility and attaches PanelClickListener,
 * ReplayClickListener and HelpClickListener, which read this fragment's public fields directly.
 * showErrorPanel puts the views back into the error state after those listeners have changed them.
 * hideHandler is only created by ReplayClickListener, so a help click depends on a replay click
 * having come first.
 */
package app.album;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import jp.co.draratro.imagingedgemobile.movie.R;

/**
 * エラーメッセージ表示
 */
public final class ErrorPanelFragment extends Fragment {
    /**
     * エラーメッセージ表示のタイムアウト制御用
     */
    public Handler hideHandler;

    /*************
     *
     * UI要素
     *
     */

    /**
     * エラーパネル
     */
    public ConstraintLayout panel;

    /**
     * リプレイパネル
     */
    public ConstraintLayout replayPanel;
    /**
     * エラーメッセージ
     */
    public TextView messageView;
    /**
     * アクションボタン群
     */
    public LinearLayout actionButtons;

    /**
     * ヘルプボタン
     */
    public TextView helpView;

    /**
     * Null when the host does not implement ErrorPanelCallbacks, and null again once onDetach() runs.
     */
    public ErrorPanelCallbacks callbacks;
    public boolean isCompleted = false;


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The click listeners call through callbacks, so they need a host that implements this
        // interface.
        if (context instanceof ErrorPanelCallbacks) {
            this.callbacks = (ErrorPanelCallbacks) context;
        } else {
            this.callbacks = null;
        }
    }

    /**
     * プレビュー状態の制御用コールバック
     */
    public interface ErrorPanelCallbacks {
        void onReplay();
        boolean isPlaying();

        /**
         * 再生
         */
        void play();

        /**
         * 一時停止
         */
        void pause();

        void onClose();

        void onRetry();

        void updateControls();
    }


    /**
     * UIを構築して初期化
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View frame = inflater.inflate(R.layout.fragment_play_error_panel, container, false);

        this.panel = frame.findViewById(R.id.errorPanel);
        this.replayPanel = frame.findViewById(R.id.replayErrorPanel);
        this.messageView = frame.findViewById(R.id.errorMessage);
        this.actionButtons = frame.findViewById(R.id.actionButtons);
        this.helpView = frame.findViewById(R.id.helpView);

        // Starting state: only the error panel is visible, and the replay panel, action buttons
        // and help stay hidden until a replay or toggle click changes them.
        this.replayPanel.setVisibility(View.INVISIBLE);
        this.panel.setVisibility(View.VISIBLE);
        this.actionButtons.setVisibility(View.INVISIBLE);
        this.helpView.setVisibility(View.INVISIBLE);
        this.messageView.setText(R.string.play_error_message);

        this.panel.setOnClickListener(new PanelClickListener(this));
        this.replayPanel.setOnClickListener(new ReplayClickListener(this));
        // Clears any click listener on the action button group itself.
        this.actionButtons.setOnClickListener(null);
        this.helpView.setOnClickListener(new HelpClickListener(this));

        return frame;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callbacks = null;
    }

    /**
     * エラーパネルを表示する
     */
    public void showErrorPanel() {
        // Returns without change if onCreateView has not yet filled these fields.
        if ((null == this.panel) || (null == this.replayPanel)) {
            return;
        }
        this.panel.setVisibility(View.VISIBLE);
        // Reads getContext() for the drawable, so the fragment must be attached when this runs.
        this.panel.setBackground(this.getContext().getDrawable(R.drawable.bg_error));
        this.messageView.setText(R.string.play_error_message);
        this.replayPanel.setVisibility(View.INVISIBLE);
        this.actionButtons.setVisibility(View.INVISIBLE);
        this.helpView.setVisibility(View.INVISIBLE);
    }
}
