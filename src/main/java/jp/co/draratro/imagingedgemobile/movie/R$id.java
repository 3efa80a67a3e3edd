package jp.co.draratro.imagingedgemobile.movie;

/**
 * View id holder; the private constructor prevents any instance.
 */
public final class R$id {
    private R$id() {}
}
