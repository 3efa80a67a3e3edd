package app.video;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.draratro.imagingedgemobile.movie.R;

/**
 * Fragment showing a progress bar with a cancel button.
 */
public final class ProgressDialogFragment extends androidx.fragment.app.Fragment {

    /**
     * Cancel confirmation dialog.
     */
    public AlertDialog dialog = null;

    /**
     * Dialog builder.
     */
    public AlertDialog.Builder dialogBuilder = null;

    /**
     * Confirm listener interface.
     */
    public interface ConfirmListener {
        /**
         * Called when the positive button of the cancel dialog is pressed.
         */
        void onExportCancelled();
    }

    /**
     * Listener for confirm operation.
     */
    public ConfirmListener confirmListener = null;


    /**
     * TextView for cancel button.
     */
    public TextView cancelButton;

    /**
     * ProgressBar to show progress.
     */
    public ProgressBar progressBar;

    /**
     * TextView carrying the progress description.
     */
    public TextView percentText;

    /**
     * Sets the progress description, rounded down to a multiple of 5.
     *
     * @param percent %
     */
    public final void updatePercentDescription(int percent) {
        // Integer division rounds toward zero, so 47 gives 45, 100 stays 100 and -7 gives -5.
        int barPercent = percent / 5 * 5;
        // String.replace substitutes every "xx" in the text, not just the first.
        String description = getString(R.string.wrd_progressbar2).replace("xx",
                String.valueOf(barPercent));
        // percentText is null until onCreateView has inflated the view, and the description is dropped then.
        if (percentText != null) {
            percentText.setContentDescription(description);
        }
    }

    /**
     * Function to set total bar data and current progress value.
     *
     * @param maxSize       Bar data value to set.
     * @param progressValue Value of current progress.
     */
    public final void updateProgress(long maxSize, long progressValue) {
        if (progressBar != null) {
            // The casts keep only the low 32 bits, so 2,147,483,648 becomes -2,147,483,648. Both
            // values must fit in an int.
            progressBar.setMax((int) maxSize);
            progressBar.setProgress((int) progressValue);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement ConfirmListener clears any earlier listener rather
        // than keeping it.
        if (context instanceof ConfirmListener) {
            confirmListener = (ConfirmListener) context;
        } else {
            confirmListener = null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.dialog_progress, container, false);

        // The layout must contain these ids. A missing cancel_positive_button or progress_percent
        // fails with NullPointerException below.
        cancelButton = view
                .findViewById(R.id.cancel_positive_button);
        progressBar = view.findViewById(R.id.progress);
        percentText = view.findViewById(R.id.progress_percent);
        // This lets the view take focus, so the content description set in
        // updatePercentDescription can be reached on it.
        percentText.setFocusable(true);
        cancelButton.setOnClickListener(new ConfirmClickListener(this));

        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }
}
