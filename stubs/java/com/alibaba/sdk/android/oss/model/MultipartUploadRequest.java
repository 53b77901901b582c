// Stand-in for Aliyun OSS SDK MultipartUploadRequest: upload of a large local file to bucket/key with a part size.
package com.alibaba.sdk.android.oss.model;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;

public class MultipartUploadRequest {
    private final String bucketName;
    private final String objectKey;
    private final String uploadFilePath;
    private final ObjectMetadata metadata;
    /**
     * The part size and metadata are only stored and the stub client never reads them, whereas the
     * SDK uploads in parts of this size.
     */
    private long partSize = 256 * 1024;
    private OSSProgressCallback<MultipartUploadRequest> progressCallback;

    public MultipartUploadRequest(String bucketName, String objectKey, String uploadFilePath, ObjectMetadata metadata) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        this.uploadFilePath = uploadFilePath;
        this.metadata = metadata;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getUploadFilePath() {
        return uploadFilePath;
    }

    public ObjectMetadata getMetadata() {
        return metadata;
    }

    public long getPartSize() {
        return partSize;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    public OSSProgressCallback<MultipartUploadRequest> getProgressCallback() {
        return progressCallback;
    }

    public void setProgressCallback(OSSProgressCallback<MultipartUploadRequest> progressCallback) {
        this.progressCallback = progressCallback;
    }
}
