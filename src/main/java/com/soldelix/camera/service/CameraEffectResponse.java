/*
 * Gson model that maps the response's "data" array into effects as untyped objects, on top of
 * BaseResponse.
 */
package com.soldelix.camera.service;

import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.common.network.BaseResponse;

import java.util.List;

public class CameraEffectResponse extends BaseResponse {
    @SerializedName("data")
    public List<Object> effects;
}
