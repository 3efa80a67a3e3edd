package jp.co.draratro.imagingedgemobile.movie;

/**
 * Dimension resource id holder; the private constructor blocks instances.
 */
public final class R$dimen {
    private R$dimen() {}
}
