package com.soldelix.memory.plugin.external;

import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.network.LoginResponse;

import n.z.a;

/**
 * Endpoint /v1/wxlogin takes a LoginRequest body and yields a LoginResponse.
 */
public interface WxLoginApi {
    @n.z.o("/v1/wxlogin")
    f.a.g_2<LoginResponse> loginByWechat(@a LoginRequest requestBody);
}
