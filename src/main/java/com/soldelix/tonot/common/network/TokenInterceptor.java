/*
 * Adds identity, platform, version and device headers to every request, then reads each HTTP 200
 * body to check its JSON errcode before handing the response on. An errcode of 10001 posts a
 * SelectionHolder on the default EventBus and lets the response through. Any other non-zero
 * errcode becomes an OtherErrorCodeException. Bodies that are not a JSON object with an errcode
 * are only logged.
 */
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

    /**
     * Both values are computed once, when the class is initialized, so AppProperties must already
     * hold a context by then.
     */
    private static final String VERSION_NAME = AppUtils.getVersionName(AppProperties.getInstance().getContext());

    private static final String DEVICE_INFO = DeviceInfo.getDeviceInfo(AppProperties.getInstance().getContext());

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();
        AccountInfo account = DataCenter.getInstance().getAccount();
        // Without an account, the request goes out under a fixed fallback user id and the value
        // from ApiUrls.getSecret(). addHeader appends rather than replaces, so a header the caller
        // already set is sent twice.
        if (account != null) {
            requestBuilder.addHeader("memory-userid", account.getUid());
            requestBuilder.addHeader("memory-token", account.getToken());
        } else {
            requestBuilder.addHeader("memory-userid", "supervip");
            requestBuilder.addHeader("memory-token", ApiUrls.getSecret());
        }
        requestBuilder.addHeader("memory-ctype", DeviceInfo.getPlatformCode());
        requestBuilder.addHeader("memory-version", VERSION_NAME);

        requestBuilder.addHeader("device-info", DEVICE_INFO);

        Response response = chain.proceed(requestBuilder.build());
        // Other status codes, and responses with no body, pass through unread.
        if (response.code() == 200 && response.body() != null) {
            // string() reads and closes the body, which can be consumed only once. The text is
            // wrapped in a new body with the same content type so later stages can read it again.
            String respBody = response.body().string();
            checkErrorCode(respBody);
            ResponseBody newBody = ResponseBody.create(response.body().contentType(), respBody);
            Response.Builder responseBuilder = response.newBuilder();
            responseBuilder.body(newBody);
            response = responseBuilder.build();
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
                // A body without an "id" reports an empty string in the exception.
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
