/*
 * Exposes the app's circularProgressBarStyle attribute id as one constant.
 */
package com.soldelix.tonot.circularprogressbar;

import com.soldelix.memory.R;

public final class AttrIds {

    public static final int attrId;

    static {
        attrId = R.attr.circularProgressBarStyle;
    }

}
