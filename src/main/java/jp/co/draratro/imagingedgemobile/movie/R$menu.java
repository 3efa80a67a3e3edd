package jp.co.draratro.imagingedgemobile.movie;

/**
 * Menu resource id holder; the private constructor blocks instances.
 */
public final class R$menu {
    private R$menu() {}
}
