/*
 * Builds and shows a new cancel-confirmation dialog each time the progress fragment's cancel
 * button is clicked, and stores the builder and the dialog on that fragment.
 */
package app.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import jp.co.draratro.imagingedgemobile.movie.R;

/**
 * Shows a cancel confirmation dialog when the cancel button is clicked.
 */
public final class ConfirmClickListener implements View.OnClickListener {

    /**
     * The fragment whose dialog fields this listener writes and whose confirmListener receives the
     * cancel.
     */
    public final ProgressDialogFragment fragment;

    public ConfirmClickListener(ProgressDialogFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onClick(View v) {
        fragment.dialog = null;
        fragment.dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
        // Only the positive button reports onExportCancelled to the fragment's confirmListener;
        // the negative button has no listener and just dismisses the dialog.
        fragment.dialog = fragment.dialogBuilder
                .setMessage(fragment.getString(R.string.wrd_Cancel_Message))
                .setNegativeButton(fragment.getString(R.string.wrd_Yes),
                        null)
                .setPositiveButton(fragment.getString(R.string.wrd_No),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                fragment.confirmListener.onExportCancelled();
                            }
                        })
                .create();
        fragment.dialog.show();
    }
}
