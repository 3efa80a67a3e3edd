/*
 * Animator listener that removes the splash screen view when the exit fade ends.
 */
package app.movie.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.window.SplashScreenView;

public final class SplashExitAnimatorListener extends AnimatorListenerAdapter {

    public final SplashScreenView view;

    public SplashExitAnimatorListener(SplashScreenView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // onAnimationEnd also runs after a cancel, so the view is removed even if the fade is
        // interrupted.
        view.remove();
    }
}
