/*
 * Shows a bottom control sheet with rotate, tracking and expend rows, each given a click listener
 * built around this fragment. onAttach casts the host context to SheetCallback, so the hosting
 * activity must implement it or attaching throws ClassCastException.
 */
package app.album;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import jp.co.draratro.imagingedgemobile.movie.R;

public final class ControlBarFragment extends Fragment {
    public ConstraintLayout rotateRow;
    public ConstraintLayout trackingRow;
    public ControlBarFragment.SheetCallback callback = null;
    public ConstraintLayout expendRow;

    public interface SheetCallback {
        void onTrackingSelected();
        void onRotateSelected();
        void onExpendSelected();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.album_bottom_control_sheet, container, false);
        // The second layout is the tracking row, the third the expend row and the first the rotate
        // row.
        this.trackingRow = (ConstraintLayout)v.findViewById(R.id.control_sheet_second_layout);
        this.expendRow = (ConstraintLayout)v.findViewById(R.id.control_sheet_third_layout);
        this.rotateRow = (ConstraintLayout)v.findViewById(R.id.control_sheet_first_layout);
        this.trackingRow.setOnClickListener(new TrackingRowClickListener(this));
        this.rotateRow.setOnClickListener(new RotateRowClickListener(this));
        // ExpendRowClickListener reads callback when clicked, not when it is created.
        this.expendRow.setOnClickListener(new ExpendRowClickListener(this));
        return v;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Fragment attachment precedes onCreateView, so callback is set before any row can be
        // clicked.
        this.callback = (ControlBarFragment.SheetCallback)context;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

}
