/*
 * Click handler for rejecting the policy on the welcome screen. Whichever button was pressed, it
 * schedules a WelcomeStatusTask on the activity's handler.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.WelcomeActivity;
import jp.co.draratro.imagingedgemobile.movie.view.activity.WelcomeStatusTask;

public final class WelcomeRejectPolicyClickListener implements DialogInterface.OnClickListener {

    public final WelcomeActivity activity;

    public WelcomeRejectPolicyClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // Posts a new status task to the handler instead of running it inside the click callback.
        activity.handler.post(new WelcomeStatusTask(activity));
    }
}
