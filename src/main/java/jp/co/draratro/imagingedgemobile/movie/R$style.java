package jp.co.draratro.imagingedgemobile.movie;

/**
 * Style resource id holder; it is never instantiated.
 */
public final class R$style {
    private R$style() {}
}
