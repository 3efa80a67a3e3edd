package app.compat;

/**
 * Declares no members of its own; all behaviour comes from RegistrarBase.
 */
public final class HeartBeatRegistrarCompat extends RegistrarBase {
}
