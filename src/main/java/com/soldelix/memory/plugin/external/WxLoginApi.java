/*
 * Retrofit endpoint that posts a LoginRequest body to /v1/wxlogin and emits the LoginResponse.
 */
package com.soldelix.memory.plugin.external;

import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.network.LoginResponse;

import retrofit2.http.Body;

public interface WxLoginApi {
    @retrofit2.http.POST("/v1/wxlogin")
    io.reactivex.Observable<LoginResponse> loginByWechat(@Body LoginRequest requestBody);
}
