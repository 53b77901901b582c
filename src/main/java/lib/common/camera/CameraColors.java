package lib.common.camera;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class CameraColors {

    public static final int faceFocused = R.color.faceFocused;
    public static final int faceFocusedShadow = R.color.faceFocusedShadow;
    public static final int faceNormal = R.color.faceNormal;
    public static final int faceNormalShadow = R.color.faceNormalShadow;
    public static final int gridLine = R.color.gridLine;

    private CameraColors() {
    }
}
