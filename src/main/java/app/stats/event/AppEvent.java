/*
 * Statistics event describing the app; Gson writes the stored fields under the snake_case keys
 * given by the annotations, such as "appid", "network_type" and "os_version".
 */
package app.stats.event;

import com.google.gson.annotations.SerializedName;

/**
 * Statistic App Event
 *
 */
public class AppEvent extends StatsEvent {
    @SerializedName("appid")
    private final int appId;
    @SerializedName("network_type")
    private final String networkType;
    @SerializedName("os_version")
    private final String osVersion;
    @SerializedName("sdk_version")
    private final String sdkVersion;

    public AppEvent(int appId, String packName, String networkType, int role, String osVersion, String sdkVersion, String model){
        this.appId = appId;
        this.networkType = networkType;
        this.osVersion = osVersion;
        this.sdkVersion = sdkVersion;
    }

    public int getAppId() {
        return appId;
    }
}
