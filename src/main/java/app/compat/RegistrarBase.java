package app.compat;

/**
 * Base of the heartbeat registrar compat class; it declares nothing of its own.
 */
public class RegistrarBase {
}
