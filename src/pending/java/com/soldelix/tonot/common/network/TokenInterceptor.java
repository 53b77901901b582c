package com.soldelix.tonot.common.network;

import com.soldelix.tonot.common.core.DataCenter;
import com.winom.olog.Logger2;

import app.config.ApiUrls;
import app.data.local.AccountInfo;
import app.device.DeviceInfo;
import app.model2.SelectionHolder;
import app.util.AppProperties;
import app.util.AppUtils;

import j.a0;
import j.c0;
import j.d0;
import j.u;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenInterceptor implements u {
    private static final String TAG = "TokenInterceptor";

    private static final String VERSION_NAME = AppUtils.getVersionName(AppProperties.getInstance().getContext());

    private static final String DEVICE_INFO = DeviceInfo.getDeviceInfo(AppProperties.getInstance().getContext());

    @Override
    public c0 intercept(u.a chain) throws IOException {
        a0 request = chain.T();
        a0.a requestBuilder = request.g();
        AccountInfo account = DataCenter.getInstance().getAccount();
        if (account != null) {
            requestBuilder.a("memory-userid", account.getUid());
            requestBuilder.a("memory-token", account.getToken());
        } else {
            requestBuilder.a("memory-userid", "supervip");
            requestBuilder.a("memory-token", ApiUrls.getSecret());
        }
        requestBuilder.a("memory-ctype", DeviceInfo.getPlatformCode());
        requestBuilder.a("memory-version", VERSION_NAME);

        requestBuilder.a("device-info", DEVICE_INFO);

        c0 response = chain.c(requestBuilder.b());
        if (response.f() == 200 && response.a() != null) {
            String respBody = response.a().string();
            checkErrorCode(respBody);
            d0 respBuilder = d0.create(response.a().contentType(), respBody);
            c0.a localResponse = response.G();
            localResponse.b(respBuilder);
            response = localResponse.c();
        }
        return response;
    }

    private void checkErrorCode(String respBody) throws IOException {
        try {
            JSONObject jsonObject = new JSONObject(respBody);
            // 用JSONObject提取数值
            int errocode = jsonObject.getInt("errcode");
            if (errocode == 10001) {
                Logger2.info(TAG, "receive invalid token");
                // 通知外界登录是无效的帐号或者token过期的啦~
                SelectionHolder holder = new SelectionHolder();
                holder.selectedIndex = 1;
                EventBus.getDefault().k(holder);
                return;
            }
            if (errocode != 0) {
                String id = "";
                try {
                    id = jsonObject.getString("id");
                } catch (JSONException e) {
                    // ignore
                }
                throw new OtherErrorCodeException(errocode, id, respBody);
            }
        } catch (JSONException e) {
            Logger2.error(TAG, "intercept response failed.", e);
        }
    }
}
