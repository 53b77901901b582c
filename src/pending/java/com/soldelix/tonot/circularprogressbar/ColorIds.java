package com.soldelix.tonot.circularprogressbar;

/**
 * Exposes a color resource id from R as a public constant.
 */
public final class ColorIds {

    public static final int colorId;

    static {
        colorId = R.color.colorPrimary;
    }

}
