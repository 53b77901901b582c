package com.soldelix.tonot.common.network;

import com.soldelix.tonot.common.core.DataCenter;
import com.winom.olog.Logger2;

import app.config.ApiUrls;
import app.data.local.AccountInfo;
import app.device.DeviceInfo;
import app.model2.SelectionHolder;
import app.util.AppProperties;
import app.util.AppUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Interceptor;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenInterceptor implements Interceptor {
    private static final String TAG = "TokenInterceptor";

    private static final String VERSION_NAME = AppUtils.getVersionName(AppProperties.getInstance().getContext());

    private static final String DEVICE_INFO = DeviceInfo.getDeviceInfo(AppProperties.getInstance().getContext());

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.T();
        Request.Builder requestBuilder = request.g();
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

        Response response = chain.c(requestBuilder.b());
        if (response.f() == 200 && response.a() != null) {
            String respBody = response.a().string();
            checkErrorCode(respBody);
            ResponseBody respBuilder = ResponseBody.create(response.a().contentType(), respBody);
            Response.Builder localResponse = response.G();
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
                EventBus.getDefault().post(holder);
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
