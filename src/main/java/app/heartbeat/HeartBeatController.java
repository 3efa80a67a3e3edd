package app.heartbeat;

import v1.TaskResult;

/**
 * Supplies the header value asynchronously through a TaskResult.
 */
public interface HeartBeatController {
    TaskResult getHeartBeatsHeader();
}
