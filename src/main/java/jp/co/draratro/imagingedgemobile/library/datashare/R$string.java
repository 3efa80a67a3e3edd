package jp.co.draratro.imagingedgemobile.library.datashare;

/**
 * Holder for generated string resource ids; it is never instantiated.
 */
public final class R$string {
    private R$string() {}
}
