package jp.co.draratro.imagingedgemobile.movie;

/**
 * XML resource id holder; the private constructor blocks instances.
 */
public final class R$xml {
    private R$xml() {}
}
