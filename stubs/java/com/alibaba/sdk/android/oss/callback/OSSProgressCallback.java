// Stand-in for Aliyun OSS SDK OSSProgressCallback: bytes sent so far for a request.
package com.alibaba.sdk.android.oss.callback;

public interface OSSProgressCallback<T> {
    void onProgress(T request, long currentSize, long totalSize);
}
