/*
 * Click handler on the splash screen that moves on to the top screen whichever button was pressed;
 * it stores nothing about the policy.
 */
package app.movie.ui;

import android.content.DialogInterface;

import jp.co.draratro.imagingedgemobile.movie.view.activity.SplashActivity;

public final class SplashRejectPolicyClickListener implements DialogInterface.OnClickListener {

    public final SplashActivity activity;

    public SplashRejectPolicyClickListener(SplashActivity activity) {
        this.activity = activity;
    }

    /**
     * Any button goes on to the top screen.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.openTopScreen();
    }
}
