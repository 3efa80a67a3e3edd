package jp.co.draratro.imagingedgemobile.movie;

/**
 * Plurals resource id holder; the private constructor blocks instances.
 */
public final class R$plurals {
    private R$plurals() {}
}
