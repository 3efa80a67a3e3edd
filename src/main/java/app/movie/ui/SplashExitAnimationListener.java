/*
 * Runs when the system splash screen exits. It fades the splash view from fully opaque to
 * transparent over 500 milliseconds and then removes it.
 */
package app.movie.ui;

import android.animation.ObjectAnimator;
import android.view.View;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import jp.co.draratro.imagingedgemobile.movie.view.activity.SplashActivity;

public final class SplashExitAnimationListener implements SplashScreen.OnExitAnimationListener {

    public final SplashActivity activity;

    public SplashExitAnimationListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSplashScreenExit(SplashScreenView view) {
        // スプラッシュ画面をフェードアウトさせる
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(
                view,
                View.ALPHA,
                1f,
                0f);
        // The duration is in milliseconds.
        fadeOut.setDuration(500);
        // The view is removed only when the fade ends. Without this step it would stay attached
        // while fully transparent.
        fadeOut.addListener(new SplashExitAnimatorListener(view));
        fadeOut.start();
    }
}
