package jp.co.draratro.imagingedgemobile.movie;

/**
 * Interpolator resource id holder; the private constructor blocks instances.
 */
public final class R$interpolator {
    private R$interpolator() {}
}
