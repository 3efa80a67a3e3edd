package jp.co.draratro.imagingedgemobile.movie;

public final class R$styleable {
    /**
     * Each attribute's index within a styleable lookup is its position here, so order matters.
     */
    public static final int[] attrIds = {2130968761, 2130969121, 2130969188, 2130969189, 2130969263, 2130969264};

    private R$styleable() {}
}
