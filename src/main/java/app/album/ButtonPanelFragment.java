package app.album;

import jp.co.draratro.imagingedgemobile.movie.R;
import android.os.Bundle;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Tool button panel: its buttons open the trim, speed and frame tools
 */
public final class ButtonPanelFragment extends androidx.fragment.app.Fragment {

    /*************
     *
     * UI要素
     *
     */
    public ConstraintLayout trimButton;
    /**
     * Speed tool button
     */
    public ConstraintLayout speedButton;
    /**
     * Frame tool button
     */
    public ConstraintLayout frameButton;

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
         * Opens the speed tool
         */
        void onSpeedSelected();
        /**
         * Opens the frame tool
         */
        void onFrameSelected();

        /**
         * Opens the trim tool
         */
        void onTrimSelected();
    }


    /**
     * UIを構築して初期化
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View frame = inflater.inflate(R.layout.fragment_play_button_panel, container, false);

        this.trimButton = frame.findViewById(R.id.playButton);
        this.speedButton = frame.findViewById(R.id.pauseButton);
        this.frameButton = frame.findViewById(R.id.skipButton);

        // Each button forwards to exactly one callback: trim, speed or frame.
        this.trimButton.setOnClickListener(new TrimButtonClickListener(this));
        this.speedButton.setOnClickListener(new SpeedButtonClickListener(this));
        this.frameButton.setOnClickListener(new FrameButtonClickListener(this));

        return frame;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callbacks = null;
    }

}
