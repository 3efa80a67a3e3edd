/*
 * OnSuccessListener whose work depends on the constructor's id. Only 24 acts, logging the result
 * at info level; other ids ignore the result.
 */
package listeners;

import com.google.android.gms.tasks.OnSuccessListener;

import logging.Logger;

/**
 * Listener for a finished task; the id tells which result it handles (24: the check for unsent
 * crash reports, which only logs the result).
 */
public final class TaskListener implements OnSuccessListener<Object> {
    public final int id;

    public TaskListener(int id) {
        this.id = id;
    }

    @Override
    public void onSuccess(Object result) {
        if (id == 24) {
            Logger.info("unsent crash reports: " + result);
        }
    }
}
