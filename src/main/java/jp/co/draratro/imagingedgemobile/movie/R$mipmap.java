package jp.co.draratro.imagingedgemobile.movie;

/**
 * Mipmap resource id holder; it is never instantiated.
 */
public final class R$mipmap {
    private R$mipmap() {}
}
