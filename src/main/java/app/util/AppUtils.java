/*
 * Static helpers for dp conversion, compact number formatting, resource and package lookups,
 * screen metrics, soft keyboard control, and closing the edit flow. The resource, dimension and dp
 * helpers read the context and density from AppProperties, so they throw until AppProperties.init
 * has run. Several methods are one-line aliases for another helper here. closeEditPageAndNotify
 * uses ActivityStack to finish activities down to a named one and may post a BackToEditListEvent
 * on the default EventBus.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.event.BackToEditListEvent;

import org.greenrobot.eventbus.EventBus;

import java.text.DecimalFormat;

@NBSInstrumented
public class AppUtils {

    public static int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds non-negative results to nearest; for example, 10
        // dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * AppProperties.getInstance().getDensity() + 0.5f);
    }

    /**
     * Values under 1024 are printed with two decimals and a K suffix. Otherwise the value is
     * divided once by 1024 and gets M; for example, 1536 becomes 1.50M and 512 becomes 512.00K. No
     * unit exists above M, and the decimal separator follows the default locale.
     */
    public static String formatSize(float byteCount) {
        boolean mIsM;
        StringBuilder result = new StringBuilder();

        if (byteCount >= 1024) {
            mIsM = true;
            byteCount /= 1024;
        } else mIsM = false;

        try {
            result.append(new DecimalFormat("0.00").format(byteCount));

        } catch (Exception e) {
            result.append(byteCount);
        }

        if (mIsM) {
            result.append("M");
        } else {
            result.append("K");
        }

        return result.toString();
    }

    /**
     * Counts under 1000, including negatives, print unchanged. From 1000 to 9999 the count is
     * scaled by 0.001 with one decimal and a k suffix; from 10000 up it is scaled by 0.0001 with a
     * w suffix. For example, 1234 gives 1.2k, 25600 gives 2.6w, and 9999 rounds to 10.0k.
     */
    public static String formatCount(int count) {
        StringBuilder result = new StringBuilder();

        if (count >= 1000 && count < 10000) {
            try {
                result.append(new DecimalFormat("0.0").format((float) count * 0.001f));
                result.append("k");
            } catch (Exception e) {
                result.append(count);
            }
        } else if (count >= 10000) {
            try {
                result.append(new DecimalFormat("0.0").format((float) count * 0.0001f));
                result.append("w");
            } catch (Exception e) {
                result.append(count);
            }
        } else {
            result.append(count);
        }

        return result.toString();
    }

    public static String getAppName(Context context) {
        String appName;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // The label resource id is resolved through AppProperties' context rather than the
            // context argument, so AppProperties must already be initialized.
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            com.winom.olog.Log.error(AppUtils.class.getSimpleName(), "get appName error");
            appName = "";
        }
        return appName;
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(AppProperties.getInstance().getContext(), resId);
    }

    public static float getDimension(int resId) {
        return AppProperties.getInstance().getContext().getResources().getDimension(resId);
    }

    public static Drawable getDrawable(int resId) {
        Drawable drawable = ContextCompat.getDrawable(AppProperties.getInstance().getContext(), resId);
        if (drawable == null) {
            return null;
        }

        // Bounds are set to the intrinsic size so the drawable can be drawn or passed to
        // setCompoundDrawables without a further setBounds call.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        return drawable;
    }

    public static boolean isUpdated(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // Install and last-update times are equal only while the app has never been updated; a
            // failed lookup makes the method report true.
            return pi.firstInstallTime != pi.lastUpdateTime;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            com.winom.olog.Log.exception(AppUtils.class.getSimpleName(), "PackageManager.NameNotFoundException : ", e);
        }
        return true;
    }

    public static int getScreenHeight() {
        // Reads the system-level Resources, so it needs no context and does not depend on
        // AppProperties.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getStatusBarHeight() {
        int result = 0;
        // Looks up the framework's status_bar_height dimen by name; if it is missing the id is 0
        // and the method returns 0.
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Resources.getSystem().getDimensionPixelOffset(resourceId);
        }
        return result;
    }

    public static String getString(int resId) {
        return AppProperties.getInstance().getContext().getString(resId);
    }

    /**
     * This method and the next six one-liners (getDimension2, getStringCommon, formatString,
     * getFormatString, showSoftInput, getString2) only delegate, and behave exactly like the
     * method each one calls.
     */
    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static float getDimension2(int resId) {
        return getDimension(resId);
    }

    public static String getStringCommon(int resId) {
        return getString(resId);
    }

    public static String formatString(int resId, Object... t) {
        return getFormattedString(resId, t);
    }

    public static String getFormatString(int resId, Object... t) {
        return getFormattedString(resId, t);
    }

    public static void showSoftInput(Context context, View v) {
        showKeyboard(context, v);
    }

    public static String getString2(int resId) {
        return getString(resId);
    }

    public static String getFormattedString(int resId, Object... t) {
        return AppProperties.getInstance().getContext().getString(resId, t);
    }

    public static long getVersionCode(Context context) {
        long currentVersion;
        try {
            PackageInfo info = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is read first for older releases; on API 28 and above getLongVersionCode
            // replaces it and also carries the high 32 bits.
            currentVersion = info.versionCode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                currentVersion = info.getLongVersionCode();
            }

        } catch (PackageManager.NameNotFoundException e) {
            com.winom.olog.Log.error(AppUtils.class.getSimpleName(), "get versionName error");
            currentVersion = 0;
        }
        return currentVersion;
    }

    public static String getVersionName(Context context) {
        String versionName;
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            com.winom.olog.Log.error(AppUtils.class.getSimpleName(), "get versionName error");
            versionName = "";
        }
        return versionName;
    }

    public static void closeEditPage() {
        AppUtils.closeEditPageAndNotify(true);
    }

    public static void closeEditPageAndNotify(boolean notify){
        // With an EditListActivity on the stack and notify true, everything above it is finished
        // and a BackToEditListEvent is posted. Every other case finishes activities down to
        // TeacherActivity, or finishes all of them if none has that name.
        if (ActivityStack.getInstance().hasActivity("EditListActivity")) {
            if (notify) {
                ActivityStack.getInstance().finishUntil("EditListActivity");

                EventBus.getDefault().post(new BackToEditListEvent());
            } else {
                ActivityStack.getInstance().finishUntil("TeacherActivity");
            }
        } else {
            ActivityStack.getInstance().finishUntil("TeacherActivity");
        }
    }

    public static void hideKeyboard(View v) {
        if (v == null) {
            return;
        }

        // Uses the view's own context, unlike showKeyboard and toggleKeyboard, which take a
        // context argument.
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // A view not attached to a window has a null token, in which case nothing is hidden.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } else {
            com.winom.olog.Log.error(AppUtils.class.getSimpleName() , "can't get InputMethodManager");
        }
    }

    public static void showKeyboard(Context context, View v) {
        if (context == null || v == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(v, 0);
        } else {
            com.winom.olog.Log.error(AppUtils.class.getSimpleName(), "can't get InputMethodManager");
        }
    }

    public static void toggleKeyboard(Context context, View v) {
        if (context == null || v == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // v is not used by the toggle; HIDE_NOT_ALWAYS keeps a keyboard that was shown with
            // SHOW_FORCED from being hidden.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            com.winom.olog.Log.error(AppUtils.class.getSimpleName() , "can't get InputMethodManager");
        }
    }
}
