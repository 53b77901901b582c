/*
 * A process-wide singleton that, on first access, sets the face SDK debug flag, checks the license
 * bundled in assets and, only when that succeeds, copies the model files; isLicensed reports the
 * outcome. The static fields hold shared settings that other classes read, such as the resize
 * option and landmark point count used when detectors are built.
 */
package app.face.group;

import com.sensetime.faceapi.FaceLibrary;
import com.sensetime.faceapi.FaceLicense;
import com.sensetime.faceapi.model.ImageFormat;
import com.sensetime.faceapi.model.LandmarkPointCount;

import app.imageutil.FileUtils;
import app.util.AppProperties;

import com.winom.olog.Log;
/**
 * 人脸库sdk相关处理
 */
public class FaceLicenseManager {

    //-----------------配置参数-----------------//
    public static com.sensetime.faceapi.model.ResizeOption defaultConfig = com.sensetime.faceapi.model.ResizeOption.DEFAULT_CONFIG;
    public static LandmarkPointCount pointCount = LandmarkPointCount.POINT_COUNT_106;
    public static int trackIntervalMs = 1000;
    public static int detectIntervalMs = 1000 * 3;
    public static int maxTrackCount = 5;
    public static ImageFormat imageFormat = ImageFormat.BGR888;
    //-----------------配置参数-----------------//

    private boolean licensed = false;

    private static class InstanceHolder {
        static FaceLicenseManager INSTANCE = new FaceLicenseManager();
    }

    public static FaceLicenseManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean isLicensed() {
        return licensed;
    }

    /**
     * All of this runs once in the constructor, so a failed license check is not retried for the
     * life of the process.
     */
    private FaceLicenseManager() {
        FaceLibrary.setDebug(AppProperties.getInstance().isProviderReady());
        FaceLibrary.cvFaceShowInsideModel();
        if (!checkLicense()) {
            Log.info("FaceGroupHelper", "Check License Fail");
        } else {
            licensed = true;
            Log.info("FaceGroupHelper", "Check License Success");
            FileUtils.copyModels();
        }
    }

    private boolean checkLicense() {
        String license = FileUtils.readAssetText("face_license.lic");
        if (license == null) {
            return false;
        }
        // A missing asset, or any non-zero result from initLicense, counts as failure.
        return FaceLicense.initLicense(license) == 0;
    }

}
