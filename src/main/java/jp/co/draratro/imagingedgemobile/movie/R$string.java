package jp.co.draratro.imagingedgemobile.movie;

/**
 * String resource id holder; the private constructor blocks instances.
 */
public final class R$string {
    private R$string() {}
}
