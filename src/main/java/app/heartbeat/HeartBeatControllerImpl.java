package app.heartbeat;

import android.content.Context;
import android.os.UserManager;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import v1.TaskHelper;
import v1.TaskResult;

/**
 * Each call gets storage through the provider. All disk work runs on one background executor.
 */
public final class HeartBeatControllerImpl implements HeartBeatController, HeartBeatLifecycle {
    public static final HeartBeatThreadFactory THREAD_FACTORY = new HeartBeatThreadFactory();
    public final Context context;
    public final Executor executor;
    public final Set<HeartBeatListener> providers;
    public final w3.ValueProvider<HeartBeatStorage> storage;
    public final w3.ValueProvider<c4.UserAgentSource> userAgentProvider;

    public HeartBeatControllerImpl(Context context2, String str, Set<HeartBeatListener> set, w3.ValueProvider<c4.UserAgentSource> provider) {
        w2.HeartBeatStorageProvider storageProvider = new w2.HeartBeatStorageProvider(context2, str);
        // Core 0, max 1 and an unbounded queue give at most one worker, so tasks run one at a time
        // in order. The idle thread ends after 30 seconds.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), THREAD_FACTORY);
        this.storage = storageProvider;
        this.providers = set;
        this.executor = threadPoolExecutor;
        this.userAgentProvider = provider;
        this.context = context2;
    }

    /**
     * Always throws NullPointerException; only the four-argument constructor yields an instance.
     */
    public HeartBeatControllerImpl() {
        throw null;
    }

    @Override
    public final TaskResult getHeartBeatsHeader() {
        // While the user is locked, returns a completed "" without reading or clearing stored
        // heartbeats.
        if (!this.context.getSystemService(UserManager.class).isUserUnlocked()) {
            return TaskHelper.forValue("");
        }
        return TaskHelper.submit(this.executor, new HeartBeatTask(this, 1));
    }

    public final void triggerHeartBeat() {
        // With no listeners, or while the user is locked, nothing is stored. The completed results
        // are discarded.
        if (this.providers.size() <= 0) {
            TaskHelper.forValue(null);
        } else if (!this.context.getSystemService(UserManager.class).isUserUnlocked()) {
            TaskHelper.forValue(null);
        } else {
            TaskHelper.submit(this.executor, new HeartBeatTask(this, 0));
        }
    }
}
