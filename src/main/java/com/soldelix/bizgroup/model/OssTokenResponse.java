/*
 * Network response that Gson fills from the keys s0 to s3 and l, on top of whatever BaseResponse
 * provides. The four strings and the long are exposed under the short names ep, aki, aks, st and
 * time. The getters and setters are plain, with no checks and no derived values.
 */
package com.soldelix.bizgroup.model;

import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.common.network.BaseResponse;

public class OssTokenResponse extends BaseResponse {

    @SerializedName("s0")
    private String ep;

    @SerializedName("s1")
    private String aki;

    @SerializedName("s2")
    private String aks;

    @SerializedName("s3")
    private String st;

    @SerializedName("l")
    private long time;

    public String getAki() {
        return aki;
    }

    public String getAks() {
        return aks;
    }

    public String getEp() {
        return ep;
    }

    public String getSt() {
        return st;
    }

    public long getTime() {
        return time;
    }

    public void setAki(String aki) {
        this.aki = aki;
    }

    public void setAks(String aks) {
        this.aks = aks;
    }

    public void setEp(String ep) {
        this.ep = ep;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
