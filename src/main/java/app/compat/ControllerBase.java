package app.compat;

/**
 * Base of the heartbeat controller compat class; it declares nothing of its own.
 */
public class ControllerBase {
}
