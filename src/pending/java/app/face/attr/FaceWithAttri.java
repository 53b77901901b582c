package app.face.attr;

import com.bytedance.labcv.effectsdk.BefFaceInfo;
import com.sensetime.faceapi.model.d_2;

/**
 * Adds a face attribute slot; ImageSaver copies its happy score before posting.
 */
public class FaceWithAttri extends d_2 {
    public BefFaceInfo.FaceAttri faceAttri;
}
