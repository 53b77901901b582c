// Stand-in for Aliyun OSS SDK ServiceException: the OSS server answered an OSS call with an error status.
package com.alibaba.sdk.android.oss;

public class ServiceException extends Exception {
    private final int statusCode;
    private final String rawMessage;

    public ServiceException(int statusCode, String message, String rawMessage) {
        super(message);
        this.statusCode = statusCode;
        this.rawMessage = rawMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    @Override
    public String toString() {
        return "ServiceException [StatusCode]: " + statusCode + ", [Message]: " + getMessage()
                + ", [RawMessage]: " + rawMessage;
    }
}
