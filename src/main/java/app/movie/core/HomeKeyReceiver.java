/*
 * Listens for the system broadcast that closes system dialogs. When the reason extra is the home
 * key or the recent-apps key, it resumes preview on the stored callback. That callback must really
 * be a PreviewActivity, because it is cast before use, and the callback interface itself declares
 * no methods.
 */
package app.movie.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.draratro.imagingedgemobile.movie.view.activity.PreviewActivity;

public final class HomeKeyReceiver extends BroadcastReceiver {
    public final HomeKeyCallback activity;

    public HomeKeyReceiver(HomeKeyCallback callback) {
        activity = callback;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra("reason");
            if ("homekey".equals(reason)) {
                ((PreviewActivity) activity).resumePreview();
            } else if ("recentapps".equals(reason)) {
                ((PreviewActivity) activity).resumePreview();
            }
        }
    }

    /**
     * A marker type with no methods; onReceive casts it to PreviewActivity.
     */
    public interface HomeKeyCallback {
    }
}
