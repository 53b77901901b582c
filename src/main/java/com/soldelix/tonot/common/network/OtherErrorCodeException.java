/*
 * IOException carrying an error code, an id and a response body. Its message is built from the
 * code alone, so code 10002 gives "errorcode is 10002". As an IOException it can pass through
 * OkHttp interceptors, which declare only IOException.
 */
package com.soldelix.tonot.common.network;

import java.io.IOException;

public class OtherErrorCodeException extends IOException {
    private int mErrorCode;
    private String id;
    private String body;
    public OtherErrorCodeException(int errorCode, String id, String body) {
        mErrorCode = errorCode;
        this.id = id;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getMessage() {
        return "errorcode is " + mErrorCode;
    }
}
