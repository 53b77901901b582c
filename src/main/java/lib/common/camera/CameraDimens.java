package lib.common.camera;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class CameraDimens {

    public static final int faceStroke = R.dimen.faceStroke;
    public static final int gridLine = R.dimen.gridLine;

    private CameraDimens() {
    }
}
