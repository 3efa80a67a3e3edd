/*
 * Turns two system broadcasts into listener calls. Which actions arrive depends on the filter the
 * receiver is registered with.
 */
package app.movie.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener about an unmounted storage volume (its path) and an unplugged headset.
 */
public final class MediaEventReceiver extends BroadcastReceiver {
    public final MediaEventListener listener;

    public interface MediaEventListener {
        void onMovieDeleted(String path);
        void onMediaUnmounted();
        void onHeadsetUnplugged();
    }

    public MediaEventReceiver(MediaEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An unmount with no data URI is ignored. Otherwise onMediaUnmounted runs first, and then
        // onMovieDeleted gets the volume's path.
        if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) && intent.getData() != null) {
            listener.onMediaUnmounted();
            listener.onMovieDeleted(intent.getData().getPath());
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action) && intent.getIntExtra("state", 0) == 0) {
            listener.onHeadsetUnplugged();
        }
    }
}
