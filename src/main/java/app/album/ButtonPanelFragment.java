package app.album;

import jp.co.draratro.imagingedgemobile.movie.R;
import android.os.Bundle;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * 再生・一時停止・スキップボタンのパネル
 */
public final class ButtonPanelFragment extends androidx.fragment.app.Fragment {

    /*************
     *
     * UI要素
     *
     */
    public ConstraintLayout playButton;
    /**
     * 一時停止ボタン
     */
    public ConstraintLayout pauseButton;
    /**
     * スキップボタン
     */
    public ConstraintLayout skipButton;

    /**
     * Stays null unless the host implements ButtonPanelCallbacks and is cleared again in onDetach(). The
     * button listeners use it directly.
     */
    public ButtonPanelCallbacks callbacks = null;


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof ButtonPanelCallbacks) {
            this.callbacks = (ButtonPanelCallbacks) context;
        } else {
            this.callbacks = null;
        }
    }

    /**
     * プレビュー状態の制御用コールバック
     */
    public interface ButtonPanelCallbacks {
        /**
         * 一時停止する
         */
        void pause();
        /**
         * スキップする
         */
        void skip();

        /**
         * 再生を開始する
         */
        void play();
    }


    /**
     * UIを構築して初期化
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View frame = inflater.inflate(R.layout.fragment_play_button_panel, container, false);

        this.playButton = frame.findViewById(R.id.playButton);
        this.pauseButton = frame.findViewById(R.id.pauseButton);
        this.skipButton = frame.findViewById(R.id.skipButton);

        // Each button forwards to exactly one callback: play, pause or skip.
        this.playButton.setOnClickListener(new ControlPlayClickListener(this));
        this.pauseButton.setOnClickListener(new ControlPauseClickListener(this));
        this.skipButton.setOnClickListener(new ControlSkipClickListener(this));

        return frame;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callbacks = null;
    }

}
