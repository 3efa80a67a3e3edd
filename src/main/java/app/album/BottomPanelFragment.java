/*
 * Hosts the bottom editing panel: it inflates the panel layout, looks up its buttons and labels,
 * and wires click and touch listeners to the rotate-left, rotate-right and reset controls. Each
 * listener object is given this fragment, so it can reach the fragment's public views, rotation
 * flags and host callbacks. The host context must implement BottomPanelListener, because onAttach
 * casts it before any view exists. View lookups happen only in onCreateView, so the view fields
 * stay null until then.
 */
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
     * Eight callbacks the host receives: reset and done taps, plus pressed, step and released
     * events for each rotation direction.
     */
    public interface BottomPanelListener {
        void onResetClicked();
        void onRotateLeftReleased();
        void onRotateLeftStep();
        void onDoneClicked();
        void onRotateLeftPressed();
        void onRotateRightReleased();
        void onRotateRightPressed();
        void onRotateRightStep();
    }

    public ConstraintLayout rotateLeftButton;
    public ConstraintLayout rotateRightButton;
    public TextView resetLabel;
    public ConstraintLayout doneBar;
    public TextView progressLabel;
    public FrameLayout rotateRightHoldFrame;
    public FrameLayout rotateLeftHoldFrame;
    public boolean rotatingLeft = false;
    public boolean rotatingRight = false;
    public BottomPanelListener callbacks;

    /**
     * Keeps the attached context as the panel listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement BottomPanelListener makes this cast throw
        // ClassCastException at attach time.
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_panel, container, false);
        rotateLeftButton = root.findViewById(R.id.panel_card_a);
        rotateRightButton = root.findViewById(R.id.panel_card_b);
        resetLabel = root.findViewById(R.id.label_record_stop);
        doneBar = root.findViewById(R.id.panel_card_c);
        progressLabel = root.findViewById(R.id.label_record);
        rotateRightHoldFrame = root.findViewById(R.id.button_record_stop);
        rotateLeftHoldFrame = root.findViewById(R.id.button_overlay);
        // Each rotate button gets both a click and a touch listener; on Android the touch listener
        // runs first, and a true return from it stops the click from firing.
        rotateLeftButton.setOnClickListener(new RotateLeftClickListener(this));
        rotateLeftButton.setOnTouchListener(new RotateLeftHoldListener(this));
        rotateRightButton.setOnClickListener(new RotateRightClickListener(this));
        rotateRightButton.setOnTouchListener(new RotateRightHoldListener(this));
        resetLabel.setOnClickListener(new RotateResetClickListener(this));
        // Passing null still marks doneBar clickable, so taps on it are consumed instead of reaching
        // the views beneath.
        doneBar.setOnClickListener(null);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
