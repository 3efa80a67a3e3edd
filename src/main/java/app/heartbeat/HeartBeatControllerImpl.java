/*
 * Records heartbeats and collects them into a header on one background worker thread.
 * triggerHeartBeat queues a storing HeartBeatTask and getHeartBeatsHeader queues a collecting one.
 * Both tasks read this object's storage and user agent provider and lock on this object. Both
 * entry points skip the work while the device user is locked.
 */
package app.heartbeat;

import android.content.Context;
import android.os.UserManager;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

public final class HeartBeatControllerImpl implements HeartBeatController, HeartBeatLifecycle {
    public static final HeartBeatThreadFactory THREAD_FACTORY = new HeartBeatThreadFactory();
    public final Context context;
    public final Executor executor;
    public final Set<HeartBeatConsumer> consumers;
    public final Provider<HeartBeatStorage> storage;
    public final Provider<UserAgentPublisher> userAgentProvider;

    public HeartBeatControllerImpl(Context context, String persistenceKey, Set<HeartBeatConsumer> consumers, Provider<UserAgentPublisher> userAgentProvider) {
        HeartBeatStorageProvider storageProvider = new HeartBeatStorageProvider(context, persistenceKey);
        // Core size 0, maximum 1 and an unbounded queue mean at most one worker thread exists, so
        // queued tasks run one at a time in submission order; an idle worker ends after 30
        // seconds.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), THREAD_FACTORY);
        this.storage = storageProvider;
        this.consumers = consumers;
        this.executor = threadPoolExecutor;
        this.userAgentProvider = userAgentProvider;
        this.context = context;
    }

    public HeartBeatControllerImpl() {
        throw null;
    }

    @Override
    public final Task<String> getHeartBeatsHeader() {
        // While the user is locked, for example before the first unlock after boot, an empty
        // header is returned at once and nothing is read from or deleted in storage.
        if (!this.context.getSystemService(UserManager.class).isUserUnlocked()) {
            return Tasks.forResult("");
        }
        // Mode 1 selects the branch in HeartBeatTask that drains storage and builds the encoded
        // header.
        return Tasks.call(this.executor, new HeartBeatTask(this, 1));
    }

    public final void triggerHeartBeat() {
        // With no registered consumers, or with a locked user, no heartbeat is recorded and the
        // Task built in these branches is dropped.
        if (this.consumers.size() <= 0) {
            Tasks.forResult(null);
        } else if (!this.context.getSystemService(UserManager.class).isUserUnlocked()) {
            Tasks.forResult(null);
        } else {
            // Mode 0 selects the branch in HeartBeatTask that stores the current user agent with
            // the current time.
            Tasks.call(this.executor, new HeartBeatTask(this, 0));
        }
    }
}
