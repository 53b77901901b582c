/*
 * Exposes the string resource ids for the default rotation speed and the default sweep speed as
 * constants.
 */
package com.soldelix.tonot.circularprogressbar;

import com.soldelix.memory.R;

public final class StringIds {

    public static final int stringIdFirst;

    public static final int stringIdSecond;

    static {
        stringIdFirst = R.string.cpb_default_rotation_speed;
        stringIdSecond = R.string.cpb_default_sweep_speed;
    }

}
