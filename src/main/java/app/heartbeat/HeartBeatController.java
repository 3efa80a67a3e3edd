package app.heartbeat;

import com.google.android.gms.tasks.Task;

/**
 * Supplies the header value asynchronously through a Task.
 */
public interface HeartBeatController {
    Task<String> getHeartBeatsHeader();
}
