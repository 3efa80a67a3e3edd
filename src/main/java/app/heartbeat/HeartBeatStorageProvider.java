/*
 * Supplies heartbeat storage lazily: each get builds a new HeartBeatStorage over the same
 * preferences file, so separate instances do not share one synchronized lock.
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.inject.Provider;

/**
 * Gives a heartbeat storage for the context and persistence key on each call.
 */
public final class HeartBeatStorageProvider implements Provider<HeartBeatStorage> {
    private final Context context;
    private final String persistenceKey;

    public HeartBeatStorageProvider(Context context, String persistenceKey) {
        this.context = context;
        this.persistenceKey = persistenceKey;
    }

    @Override
    public HeartBeatStorage get() {
        return new HeartBeatStorage(context, persistenceKey);
    }
}
