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
    public ConstraintLayout layoutFirst;
    public ConstraintLayout layoutSecond;
    public ControlBarFragment.SheetCallback callback = null;
    public ConstraintLayout layoutThird;

    public interface SheetCallback {
        void onDismiss();
        void onOptionOne();
        void onOptionTwo();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.album_bottom_control_sheet, container, false);
        this.layoutSecond = (ConstraintLayout)v.findViewById(R.id.control_sheet_second_layout);
        this.layoutThird = (ConstraintLayout)v.findViewById(R.id.control_sheet_third_layout);
        this.layoutFirst = (ConstraintLayout)v.findViewById(R.id.control_sheet_first_layout);
        this.layoutSecond.setOnClickListener(new ControlRecordClickListener(this));
        this.layoutFirst.setOnClickListener(new ControlMenuClickListener(this));
        // SheetRowClickListener reads callback when clicked, not when it is created.
        this.layoutThird.setOnClickListener(new SheetRowClickListener(this));
        return v;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The attaching context must implement SheetCallback, or this cast throws a
        // ClassCastException.
        this.callback = (ControlBarFragment.SheetCallback)context;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

}
