/*
 * Rotation angles in degrees as int constants, with a source-only annotation for marking values
 * drawn from them.
 */
package com.soldelix.tonot.libmediaeffect;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface LQScreen {
    public static final int Orientation0 = 0;
    public static final int Orientation180 = 180;
    public static final int Orientation270 = 270;
    public static final int Orientation90 = 90;

    @Retention(RetentionPolicy.SOURCE)
    @interface Orientation {
    }
}
