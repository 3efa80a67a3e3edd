package jp.co.draratro.imagingedgemobile.movie;

/**
 * Layout resource id holder; it is never instantiated.
 */
public final class R$layout {
    private R$layout() {}
}
