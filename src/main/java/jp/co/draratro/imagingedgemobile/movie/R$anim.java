package jp.co.draratro.imagingedgemobile.movie;

/**
 * Animation resource id holder; the private constructor blocks instances.
 */
public final class R$anim {
    private R$anim() {}
}
