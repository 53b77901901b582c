// Stand-in for Aliyun OSS SDK ObjectMetadata: metadata sent with an upload (none is set by the callers).
package com.alibaba.sdk.android.oss.model;

public class ObjectMetadata {
    public ObjectMetadata() {
    }
}
