package com.soldelix.tonot.circularprogressbar;

/**
 * Exposes a dimension resource id from R as a public constant.
 */
public final class DimenIds {

    public static final int dimenId;

    static {
        dimenId = R.dimen.width;
    }

}
