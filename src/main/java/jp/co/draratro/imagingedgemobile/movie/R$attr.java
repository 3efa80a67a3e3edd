package jp.co.draratro.imagingedgemobile.movie;

/**
 * Attribute resource id holder; it is never instantiated.
 */
public final class R$attr {
    private R$attr() {}
}
