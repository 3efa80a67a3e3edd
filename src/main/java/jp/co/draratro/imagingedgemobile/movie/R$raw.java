package jp.co.draratro.imagingedgemobile.movie;

/**
 * Raw resource id holder; it is never instantiated.
 */
public final class R$raw {
    private R$raw() {}
}
