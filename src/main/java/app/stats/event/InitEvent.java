/*
 * Statistics event recorded at initialization; Gson writes annotated fields under snake_case
 * names, while enabled, which has no annotation, keeps its own field name.
 */
package app.stats.event;

import com.google.gson.annotations.SerializedName;

/**
 * Statistic Init Event
 *
 */

public class InitEvent extends StatsEvent {
    private final boolean enabled;

    @SerializedName("network_type")
    private final String networkType;

    @SerializedName("os_version")
    private final String osVersion;

    @SerializedName("sdk_version")
    private final String sdkVersion;

    @SerializedName("voice_id")
    private final String voiceId;

    public InitEvent(String packName, String voiceId, String networkType, int role, String osVersion, double sdkVersion, String handle, boolean enabled, String location) {
        this.enabled = enabled;
        this.voiceId = voiceId;
        this.networkType = networkType;
        this.osVersion = osVersion;
        // The numeric SDK version is stored as text via String.valueOf, so 2.1 becomes "2.1" and 3
        // becomes "3.0".
        this.sdkVersion = String.valueOf(sdkVersion);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
