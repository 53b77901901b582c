/*
 * Shared base for response bodies, holding the numeric errcode; ErrorCode.OK is 0.
 */
package com.soldelix.tonot.common.network;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {
    @SerializedName("errcode")
    public int errCode;
}
