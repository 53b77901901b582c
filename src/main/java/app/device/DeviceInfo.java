/*
 * Builds a JSON string that describes the device and app (brand, model, OS release, API level, a
 * fixed app name and the app version), and supplies a fixed platform code. The version is read
 * from the package manager.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.winom.olog.Log;
import org.json.JSONObject;

@NBSInstrumented
public class DeviceInfo {

    public static String supportUrl = "https://support.qq.com/product/YOUR_PRODUCT_ID";

    public static String getDeviceInfo(Context context) {
        JSONObject json = new JSONObject();
        // Any exception while the fields are filled is logged and swallowed, so the result may
        // hold only the fields put before the failure.
        try {
            //设备基本信息
            json.put("vendor", android.os.Build.BRAND);
            json.put("model", android.os.Build.MODEL);
            json.put("os-name", android.os.Build.VERSION.RELEASE);
            json.put("os-version", android.os.Build.VERSION.SDK_INT);
            json.put("app-name", "memory");
            json.put("app-version", getAppVersion(context));
        } catch (Exception e) {
            Log.exception("PackageUtils", "Get Device Info Error", e);
            e.printStackTrace();
        }
        return NBSJSONObjectInstrumentation.toString(json);
    }

    public static String getPlatformCode() {
        return "2";
    }

    public static String getAppVersion(Context context) {
        PackageManager manager;
        PackageInfo info;
        // Starts empty so that a missing package yields an empty string rather than null.
        String version = "";
        try {
            manager = context.getPackageManager();
            info = manager.getPackageInfo(context.getPackageName(), 1);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.error("PackageUtils", "get versionName error");
        }
        return version;
    }
}
