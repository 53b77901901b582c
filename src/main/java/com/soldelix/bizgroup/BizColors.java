package com.soldelix.bizgroup;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class BizColors {

    public static final int FACE_BORDER = R.color.FACE_BORDER;
    public static final int cardBackground = R.color.cardBackground;
    public static final int faceFrame = R.color.faceFrame;
    public static final int faceFrameOuter = R.color.faceFrameOuter;
    public static final int radarSweep = R.color.radarSweep;

    private BizColors() {
    }
}
