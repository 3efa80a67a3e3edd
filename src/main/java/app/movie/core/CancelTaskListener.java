package app.movie.core;

import android.content.DialogInterface;

import app.album.TaskCancelCallback;

/**
 * Calls cancel(true) on the callback's outer task. The field must hold a TaskCancelCallback or the
 * cast throws.
 */
public final class CancelTaskListener implements DialogInterface.OnClickListener {
    public final ProgressDialogFactory.DialogCallback task;

    public CancelTaskListener(TaskCancelCallback task) {
        this.task = task;
    }


    @Override
    public final void onClick(DialogInterface di, int i) {
        ((TaskCancelCallback) this.task).outer.cancel(true);
    }
}
