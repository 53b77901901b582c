package com.soldelix.tonot.circularprogressbar;

/**
 * Exposes the style attribute id from R as a public constant.
 */
public final class AttrIds {

    public static final int attrId;

    static {
        attrId = R.attr.circularProgressBarStyle;
    }

}
