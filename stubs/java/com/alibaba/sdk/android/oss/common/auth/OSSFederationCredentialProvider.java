// Stand-in for Aliyun OSS SDK OSSFederationCredentialProvider: fetches an STS token through the subclass and reuses it until shortly before it expires.
package com.alibaba.sdk.android.oss.common.auth;

import com.alibaba.sdk.android.oss.ClientException;

public abstract class OSSFederationCredentialProvider implements OSSCredentialProvider {
    private static final long REFRESH_MARGIN_SECONDS = 5 * 60;
    private OSSFederationToken cachedToken;

    @Override
    public abstract OSSFederationToken getFederationToken() throws ClientException;

    /** The cached token while it has more than five minutes left, else a new one. */
    public synchronized OSSFederationToken getValidFederationToken() throws ClientException {
        long now = System.currentTimeMillis() / 1000;
        if (cachedToken == null || now > cachedToken.getExpiration() - REFRESH_MARGIN_SECONDS) {
            cachedToken = getFederationToken();
        }
        return cachedToken;
    }
}
