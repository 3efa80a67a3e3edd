package jp.co.draratro.imagingedgemobile.movie;

/**
 * Array resource id holder; the private constructor blocks instances.
 */
public final class R$array {
    private R$array() {}
}
