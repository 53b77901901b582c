/*
 * Exposes the app's width dimension resource id as one constant.
 */
package com.soldelix.tonot.circularprogressbar;

import com.soldelix.memory.R;

public final class DimenIds {

    public static final int dimenId;

    static {
        dimenId = R.dimen.width;
    }

}
