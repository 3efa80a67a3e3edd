package app.album;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import jp.co.draratro.imagingedgemobile.movie.R;

/**
 * Fragment class for the bottom panel region.
 */
public final class BottomPanelFragment extends Fragment {
    /**
     * The host context implements this; the attach step casts the context to it.
     */
    public interface BottomPanelListener {
        void onDismiss();
        void onRotateClicked();
        void onSaveClicked();
        void onPanelClicked();
        void onDeleteClicked();
        void onPreviousClicked();
        void onNextClicked();
        void onEnableChanged();
    }

    public ConstraintLayout cardA;
    public ConstraintLayout cardB;
    public TextView labelA;
    public ConstraintLayout cardC;
    public TextView labelB;
    public FrameLayout toggleButton;
    public FrameLayout overlayButton;
    public boolean initialized = false;
    public boolean visible = false;
    public BottomPanelListener callbacks;

    /**
     * Keeps the attached context as the panel listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement BottomPanelListener, this cast throws ClassCastException
        // at attach.
        callbacks = (BottomPanelListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Create fragment view, initialize resources for the UI elements and set button listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_panel, container, false);
        cardA = root.findViewById(R.id.panel_card_a);
        cardB = root.findViewById(R.id.panel_card_b);
        labelA = root.findViewById(R.id.label_record_stop);
        cardC = root.findViewById(R.id.panel_card_c);
        labelB = root.findViewById(R.id.label_record);
        toggleButton = root.findViewById(R.id.button_record_stop);
        overlayButton = root.findViewById(R.id.button_overlay);
        // Every listener is given this fragment so it can reach callbacks and the views found
        // above; those views must be looked up first.
        cardA.setOnClickListener(new RotateLeftClickListener(this));
        cardA.setOnTouchListener(new RotateLeftHoldListener(this));
        cardB.setOnClickListener(new RotateRightClickListener(this));
        cardB.setOnTouchListener(new RotateRightHoldListener(this));
        labelA.setOnClickListener(new RotateResetClickListener(this));
        // Passing null still marks cardC clickable, so taps on it are consumed instead of reaching
        // the views beneath.
        cardC.setOnClickListener(null);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
