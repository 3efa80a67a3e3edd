package jp.co.draratro.imagingedgemobile.movie;

/**
 * Boolean resource id holder; the private constructor blocks instances.
 */
public final class R$bool {
    private R$bool() {}
}
