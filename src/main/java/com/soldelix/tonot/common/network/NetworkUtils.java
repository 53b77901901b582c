/*
 * Reports connectivity from the active network of the application context, and decides whether
 * tasks should pause. That decision draws on network state, the account's mobile-data setting and
 * counts from its publish store. All three pause checks share one rule: pause when offline, or
 * when mobile data is disallowed and Wi-Fi is not connected. The two CheckCount variants return
 * false before looking at the network when no account storage exists or the count is zero. Apart
 * from the offline case, every check returns false when the account storage or its meta store is
 * missing.
 */
package com.soldelix.tonot.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.util.AppProperties;

import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;

public class NetworkUtils {
    public enum NetworkType {
        TYPE_NONE,
        TYPE_WIFI,
        TYPE_CELLULAR,
    }

    /**
     * Any connected network that is not Wi-Fi is reported as TYPE_CELLULAR.
     */
    public static NetworkType getNetworkType() {
        if (!NetworkUtils.isNetWorkAvailable()) {
            return NetworkType.TYPE_NONE;
        }
        if (NetworkUtils.isWifiConnected()) {
            return NetworkType.TYPE_WIFI;
        }
        return NetworkType.TYPE_CELLULAR;
    }

    public static boolean isNetWorkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) AppProperties.getInstance().getContext().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }

        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // A network that exists but is not in the CONNECTED state, such as one still connecting,
        // counts as unavailable.
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * With a zero countRunningOfType result it returns false even when offline, so nothing idle is
     * reported as paused. Example: with a count of 2, Wi-Fi off and mobile data disallowed, it
     * returns true; with mobile data allowed, it returns false.
     */
    public static boolean isPauseAllAlbumTaskAndCheckCount() {
        AccountStorage accountStorage = DataCenter.getAccountStorage();
        if (accountStorage == null) {
            return false;
        }
        long count = accountStorage.getPublishDao().countRunningOfType();
        if (count == 0) {
            return false;
        }
        if (!NetworkUtils.isNetWorkAvailable()) {
            return true;
        }
        if (accountStorage.getMetaStore() == null) {
            return false;
        }
        return !accountStorage.getMetaStore().isMobileNetworkAllowed() && !NetworkUtils.isWifiConnected();
    }


    /**
     * Unlike the two count-checking variants, this checks the network first, so it returns true
     * when offline even if no account is loaded.
     */
    public static boolean isPauseAllTask() {
        if (!NetworkUtils.isNetWorkAvailable()) {
            return true;
        }
        AccountStorage accountStorage = DataCenter.getAccountStorage();
        if (accountStorage == null) {
            return false;
        }
        return accountStorage.getMetaStore() != null && !accountStorage.getMetaStore().isMobileNetworkAllowed() &&
                !NetworkUtils.isWifiConnected();
    }

    public static boolean isPauseAllTaskAndCheckCount() {
        AccountStorage accountStorage = DataCenter.getAccountStorage();
        if (accountStorage == null) {
            return false;
        }
        // Same rule as isPauseAllAlbumTaskAndCheckCount, but the count comes from countActive
        // instead of countRunningOfType.
        long count = accountStorage.getPublishDao().countActive();
        if (count == 0) {
            return false;
        }
        if (!NetworkUtils.isNetWorkAvailable()) {
            return true;
        }
        if (accountStorage.getMetaStore() == null) {
            return false;
        }
        return !accountStorage.getMetaStore().isMobileNetworkAllowed() && !NetworkUtils.isWifiConnected();
    }

    public static boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppProperties.getInstance().getContext().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Tests isAvailable on a Wi-Fi network rather than the CONNECTED state that
        // isNetWorkAvailable tests.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isAvailable();
    }
}
