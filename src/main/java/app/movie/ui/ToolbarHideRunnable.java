/*
 * Resets the playback toolbar and hides the secondary controls, checking each view for null.
 */
package app.movie.ui;

import android.view.View;

public final class ToolbarHideRunnable implements Runnable {

    public final BasePlaybackActivity activity;

    public ToolbarHideRunnable(BasePlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The primary toolbar stays visible; it gets the activity title, a navigation icon and an
        // exit confirmation on navigation click.
        if (activity.primaryToolbar != null) {
            activity.primaryToolbar.setTitle(activity.getTitle());
            activity.primaryToolbar.setNavigationIcon(2131623936);
            // A new listener is created on each run and replaces any earlier one.
            activity.primaryToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.confirmExit(false);
                }
            });
        }
        // INVISIBLE keeps each hidden view's layout space, so the surrounding layout does not
        // shift.
        if (activity.secondaryToolbar != null)
            activity.secondaryToolbar.setVisibility(View.INVISIBLE);
        if (activity.titleText != null)
            activity.titleText.setVisibility(View.INVISIBLE);
        if (activity.bottomBar != null)
            activity.bottomBar.setVisibility(View.INVISIBLE);
    }
}
