/*
 * Exposes the integer resource ids for the default maximum and minimum sweep angles as constants.
 */
package com.soldelix.tonot.circularprogressbar;

import com.soldelix.memory.R;

public final class ViewIds {

    public static final int viewIdFirst;

    public static final int viewIdSecond;

    static {
        viewIdFirst = R.integer.cpb_default_max_sweep_angle;
        viewIdSecond = R.integer.cpb_default_min_sweep_angle;
    }

}
