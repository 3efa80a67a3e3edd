package jp.co.draratro.imagingedgemobile.movie;

/**
 * Integer resource id holder; it is never instantiated.
 */
public final class R$integer {
    private R$integer() {}
}
