package jp.co.draratro.imagingedgemobile.movie;

/**
 * Animator resource id holder; it is never instantiated.
 */
public final class R$animator {
    private R$animator() {}
}
