/*
 * FaceFeature subtype carrying attribute data whose happy score ImageSaver reads.
 */
package app.face.attr;

import com.bytedance.labcv.effectsdk.BefFaceInfo;
import com.sensetime.faceapi.model.FaceFeature;

public class FaceWithAttri extends FaceFeature {
    public BefFaceInfo.FaceAttri faceAttri;
}
