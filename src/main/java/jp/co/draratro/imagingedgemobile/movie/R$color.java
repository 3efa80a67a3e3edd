package jp.co.draratro.imagingedgemobile.movie;

/**
 * Color resource id holder; it is never instantiated.
 */
public final class R$color {
    private R$color() {}
}
