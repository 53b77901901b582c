// Stand-in for Aliyun OSS SDK CompleteMultipartUploadResult: status and ETag of a finished large upload.
package com.alibaba.sdk.android.oss.model;

public class CompleteMultipartUploadResult {
    private final int statusCode;
    private final String eTag;

    public CompleteMultipartUploadResult(int statusCode, String eTag) {
        this.statusCode = statusCode;
        this.eTag = eTag;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getETag() {
        return eTag;
    }
}
