/*
 * Names each thread it makes heartbeat-executor-N, with N counting from 1; the atomic counter
 * keeps the names unique when threads are made concurrently.
 */
package app.heartbeat;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the heartbeat executor's threads, numbered in the order they are made.
 */
public final class HeartBeatThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "heartbeat-executor-" + count.incrementAndGet());
    }
}
