/*
 * Wraps the effect SDK's face detector. It copies model and license assets into app storage and
 * initialises the detector with them. It then turns each detection result into FaceWithAttri
 * objects that carry a FaceInfo with rectangle, pose, id, landmark points and, when present, SDK
 * attributes. initDetector must run before detectFaces, which returns null until the detector
 * reports itself initialised. release drops the detector so that a later initDetector builds a new
 * one.
 */
package app.face.capture;

import android.content.Context;
import android.graphics.PointF;

import com.bytedance.labcv.effectsdk.BefFaceInfo;
import com.bytedance.labcv.effectsdk.BytedEffectConstants;
import com.bytedance.labcv.effectsdk.FaceDetect;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.FaceFeature;
import com.winom.olog.Log;
import app.face.attr.FaceWithAttri;
import app.util.AppProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class FaceDetectController {
    /**
     * Frames are read as 4-byte BGRA pixels; bytesPerPixel sets the row stride passed to the
     * detector.
     */
    private static BytedEffectConstants.PixlFormat pixelFormat = BytedEffectConstants.PixlFormat.BGRA8888;
    private static int bytesPerPixel = 4;
    private PointF[][] facePoints;
    private FaceDetect faceDetect;
    private String faceModelPath;
    private String licensePath;
    private String attributeModelPath;

    public FaceDetectController() {
        // Room for the landmark points of up to ten faces; the PointF objects themselves are only
        // created in initDetector.
        facePoints = new PointF[10][106];
    }

    /**
     * Returns the absolute path of a copy of the named asset in the app's files directory, or null
     * if opening or copying throws. An existing copy is reused when its length equals the asset
     * stream's available() count; otherwise the asset is streamed over in 1 KB chunks.
     */
    public static String copyAssetIfNeeded(Context ctx, String filename) {
        String path = null;
        try {
            File file = new File(ctx.getFilesDir(), filename);
            try (InputStream is = ctx.getAssets().open(filename)) {
            if (file.length() == is.available()){
                path = file.getAbsolutePath();
            } else {
                try (OutputStream os = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int length = is.read(buffer);
                while (length > 0){
                    os.write(buffer, 0, length);
                    length = is.read(buffer);
                }
                os.flush();
                os.close();
                is.close();
                }
                path = file.getAbsolutePath();
            }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.error("DetectController2", "CopyFileIfNeed Fail " + filename);
        }
        return path;
    }

    /**
     * Maps degrees to the SDK's clockwise rotation; any value other than 90, 180 or 270, negatives
     * included, maps to no rotation.
     */
    private BytedEffectConstants.Rotation toRotation(int rotation) {
        switch (rotation) {
            case 90:
                return BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_90;
            case 180:
                return BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_180;
            case 270:
                return BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_270;
            default:
                return BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_0;
        }
    }

    public void loadModelPaths() {
        Context ctx = AppProperties.getInstance().getContext();
        faceModelPath = copyAssetIfNeeded(ctx, "tt_face_v8.2.model");
        licensePath = copyAssetIfNeeded(ctx, "laiqukeji_20201225_20221224_com.soldelix.memory_v4.0.2.1.licbag");
        attributeModelPath = copyAssetIfNeeded(ctx, "tt_face_attribute_v6.1.model");
    }

    public FaceFeature[] detectFaces(ByteBuffer frame, int width, int height, int rotation) {
        if (faceDetect == null || !faceDetect.isInited()) {
            return null;
        }
        // Row stride is width times 4, e.g. 720 * 4 = 2880 bytes for a 720-pixel-wide frame.
        BefFaceInfo faceInfo = faceDetect.detectFace(frame, pixelFormat, width, height, width * bytesPerPixel, toRotation(rotation));
        if (faceInfo == null || faceInfo.getFace106s() == null || faceInfo.getFace106s().length <= 0) {
            return  null;
        }
        BefFaceInfo.Face106[] face106s = faceInfo.getFace106s();
        BefFaceInfo.FaceAttri[] attributes = faceInfo.getAttris();
        FaceWithAttri[] features = new FaceWithAttri[face106s.length];
        for (int i = 0; i < face106s.length; i++) {
            BefFaceInfo.Face106 face106 = face106s[i];
            FaceWithAttri feature = new FaceWithAttri();
            FaceInfo detected = new FaceInfo();
            detected.faceRect = face106.getRect().toRect();
            detected.pitch = face106.getPitch();
            detected.yaw = face106.getYaw();
            detected.roll = face106.getRoll();
            detected.id = face106.getID();
            BefFaceInfo.FacePoint[] points = face106.getPoints_array();
            // Only the first ten faces get landmark points, and only when the SDK returns all 106;
            // other faces keep a FaceInfo without points.
            if (i < 10 && points != null && points.length == 106) {
                for (int j = 0; j < 106; j++) {
                    facePoints[i][j].x = points[j].getX();
                    facePoints[i][j].y = points[j].getY();
                }
                // The controller's own array is shared rather than copied, so the next detectFaces
                // call rewrites these points.
                detected.facePoints = this.facePoints[i];
            }
            feature.setFaceInfo(detected);
            feature.setQuality(0.0f);
            // Attributes are matched by index, so they are attached only when the SDK returned
            // exactly one per face.
            if (attributes != null && attributes.length == face106s.length) {
                feature.faceAttri = attributes[i];
            }
            features[i] = feature;
        }
        return features;
    }

    public void onSizeChanged(int width, int height) {

    }

    /**
     * Creating the PointF objects here is what lets detectFaces write landmark coordinates into
     * facePoints.
     */
    public synchronized void initDetector() {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 106; j++) {
                this.facePoints[i][j] = new PointF();
            }
        }
        loadModelPaths();
        Context ctx = AppProperties.getInstance().getContext();
        // Only a missing detector is created. If init fails the object stays set but
        // uninitialised, so detectFaces returns null and later initDetector calls do not retry
        // until release clears it.
        if (faceDetect == null) {
            faceDetect = new FaceDetect();
            int result = faceDetect.init(ctx, faceModelPath, 2097279, licensePath);
            if (result != 0) {
                Log.error("DetectController2", "Detect init failed: " + result);
            } else {
                faceDetect.setFaceDetectConfig(131199);
                // Attribute setup runs only after detection init succeeds; if it fails, detection
                // still works but faces carry no attributes.
                int attrResult = faceDetect.initAttri(ctx, attributeModelPath, licensePath);
                if (attrResult != 0) {
                    Log.error("DetectController2", "Detect initAttri failed: " + attrResult);
                } else {
                    faceDetect.setAttriDetectConfig(1055);
                }
            }
        }
    }

    public synchronized void release() {
        if (faceDetect != null) {
            faceDetect.release();
            faceDetect = null;
        }
    }
}
