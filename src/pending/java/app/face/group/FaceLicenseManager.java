package app.face.group;

import com.sensetime.faceapi.FaceLibrary;
import com.sensetime.faceapi.g_2;
import com.sensetime.faceapi.model.a;
import com.sensetime.faceapi.model.c_2;

import app.imageutil.FileUtils;
import app.util.AppProperties;

import com.winom.olog.Log;
/**
 * 人脸库sdk相关处理
 */
public class FaceLicenseManager {

    //-----------------配置参数-----------------//
    public static com.sensetime.faceapi.model.b defaultConfig = com.sensetime.faceapi.model.b.DEFAULT_CONFIG;
    /**
     * These static settings are read when objects are created, so changing them only affects
     * objects built afterwards.
     */
    public static c_2 pointCount = c_2.POINT_COUNT_106;
    public static int trackIntervalMs = 1000;
    public static int detectIntervalMs = 1000 * 3;
    public static int maxTrackCount = 5;
    public static a imageFormat = a.BGR888;
    //-----------------配置参数-----------------//

    private boolean licensed = false;

    /**
     * The holder class gives lazy, thread-safe creation, so the constructor and its license check
     * run once.
     */
    private static class InstanceHolder {
        static FaceLicenseManager INSTANCE = new FaceLicenseManager();
    }

    public static FaceLicenseManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean isLicensed() {
        return licensed;
    }

    private FaceLicenseManager() {
        FaceLibrary.setDebug(AppProperties.getInstance().isProviderReady());
        FaceLibrary.cvFaceShowInsideModel();
        if (!checkLicense()) {
            Log.info("FaceGroupHelper", "Check License Fail");
        } else {
            licensed = true;
            Log.info("FaceGroupHelper", "Check License Success");
            // Models are copied only after a passing check; licensed is never changed after
            // construction.
            FileUtils.copyModels();
        }
    }

    private boolean checkLicense() {
        String license = FileUtils.readAssetText("face_license.lic");
        if (license == null) {
            return false;
        }
        // Passes only when the call returns 0; a missing asset fails without making the call.
        return g_2.a(license) == 0;
    }

}
