/*
 * Thread named GmsDynamite, the name findOrCreateLoaderThread looks for, which drops to the lowest
 * priority and then waits on itself until it is interrupted.
 */
package app.dynamite;

import android.os.Process;

public final class DynamiteWaitThread extends Thread {
    public DynamiteWaitThread(ThreadGroup threadGroup) {
        super(threadGroup, "GmsDynamite");
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        // Parks the thread until it is interrupted.
        synchronized (this) {
            try {
                while (true) {
                    // The loop goes back to waiting after any wakeup, so only an interrupt ends
                    // run.
                    wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
