/*
 * Lazily creates a single OSSClient shared by the whole process and guards it with double-checked
 * locking. The client fetches STS credentials on demand from a Retrofit service. The access key id
 * and secret are decrypted with AesUtils before use.
 */
package com.soldelix.bizgroup.upload;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.soldelix.bizgroup.model.OssTokenResponse;
import com.soldelix.bizgroup.network.LogUploadService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.utils.AesUtils;
import com.winom.olog.Logger2;
import app.util.AppProperties;

import java.io.IOException;

public class OssClientHolder {

    /**
     * volatile lets the unlocked first null check see a fully built client published by another
     * thread.
     */
    private static volatile OSSClient client;

    /**
     * The endpoint is used only when the client is first created. Later calls return the same
     * client whatever endpoint they pass.
     */
    public static OSSClient getClient(String endpoint) {
        if (client == null) {
            synchronized (OssClientHolder.class) {
                if (client == null) {
                    client = createClient(endpoint);
                }
            }
        }
        return client;
    }

    private static OSSClient createClient(final String endpoint) {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setMaxConcurrentRequest(3);
        Context context = AppProperties.getInstance().getContext().getApplicationContext();
        // The field is assigned here as well as by the caller. This only happens under the class
        // lock held in getClient.
        client = new OSSClient(context, endpoint, new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() throws ClientException {
                // The OSS SDK calls this when it needs credentials. The Retrofit call uses
                // execute, so it runs synchronously on that thread.
                try {
                    OssTokenResponse response = (OssTokenResponse) RetrofitClient.instance()
                            .createApiService(LogUploadService.class).generateStsToken().execute().body();
                    if (response != null && response.errCode == 0) {
                        String accessKeyId = AesUtils.decrypt(response.getAki());
                        String accessKeySecret = AesUtils.decrypt(response.getAks());
                        String securityToken = response.getSt();
                        // The server time is divided by 1000 before being handed to
                        // OSSFederationToken. For example, 3,600,000 becomes 3,600.
                        long expire = response.getTime() / 1000;
                        return new OSSFederationToken(accessKeyId, accessKeySecret, securityToken, expire);

                    }
                } catch (IOException e) {
                    Logger2.error("OssHelper", "initClient Error", e);
                    throw new ClientException("initClient Error", e);
                }
                // A null body or a non-zero errCode ends here. An IOException is wrapped into
                // ClientException above.
                throw new ClientException("generateStsToken failed");
            }
        }, conf);

        return client;
    }
}
