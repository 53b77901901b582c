/*
 * Gson login body: the authorization code plus a trial flag, keyed "code" and "ontrial".
 */
package com.soldelix.memory.plugin.external.weixin;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    @SerializedName("ontrial")
    public boolean onTrial;
    @SerializedName("code")
    public String loginCode;
}
