package jp.co.draratro.imagingedgemobile.movie;

/**
 * Drawable resource id holder; it is never instantiated.
 */
public final class R$drawable {
    private R$drawable() {}
}
