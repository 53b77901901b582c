package app.ids;

import com.soldelix.memory.R;

/**
 * Face check results under the names FaceOverlay uses, each the app string resource shown for it.
 */
public final class FaceCheckCodes {

    public static final int NO_FACE = R.string.face_check_no_face;
    public static final int MULTIPLE_FACES = R.string.face_check_multiple_faces;
    public static final int FACE_TOO_SMALL = R.string.face_check_too_small;
    public static final int FACE_TOO_LARGE = R.string.face_check_too_large;
    public static final int HEAD_UP = R.string.face_check_head_up;
    public static final int HEAD_DOWN = R.string.face_check_head_down;
    public static final int HEAD_TURNED = R.string.face_check_head_turned;
    public static final int FACE_OFF_CENTER = R.string.face_check_off_center;
    public static final int NOT_SMILING = R.string.face_check_not_smiling;
    public static final int FACE_CHECK_FAILED = R.string.face_check_hint;
}
