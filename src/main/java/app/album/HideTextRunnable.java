/*
 * Runnable that ReplayClickListener posts with a three-second delay; it hides the error panel's
 * message text.
 */
package app.album;

import android.view.View;

public final class HideTextRunnable implements Runnable {
    public final ErrorPanelFragment fragment;

    public  HideTextRunnable(final ErrorPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.messageView.setVisibility(View.INVISIBLE);
    }
}
