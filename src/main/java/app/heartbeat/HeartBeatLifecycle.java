package app.heartbeat;

/**
 * Marks a heartbeat controller that the app's components hold; it declares nothing of its own.
 */
public interface HeartBeatLifecycle {
}
