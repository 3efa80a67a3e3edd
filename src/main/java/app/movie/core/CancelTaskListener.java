package app.movie.core;

import android.content.DialogInterface;

/**
 * Hands the click to the callback, which cancels its task.
 */
public final class CancelTaskListener implements DialogInterface.OnClickListener {
    public final ProgressDialogFactory.DialogCallback task;

    public CancelTaskListener(ProgressDialogFactory.DialogCallback task) {
        this.task = task;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.task.onYesClicked();
    }
}
