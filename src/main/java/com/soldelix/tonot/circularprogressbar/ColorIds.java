/*
 * Exposes the app's colorPrimary color resource id as one constant.
 */
package com.soldelix.tonot.circularprogressbar;

import com.soldelix.memory.R;

public final class ColorIds {

    public static final int colorId;

    static {
        colorId = R.color.colorPrimary;
    }

}
