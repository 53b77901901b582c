// Stand-in for Aliyun OSS SDK ClientConfiguration: concurrency and timeouts of an OSSClient.
package com.alibaba.sdk.android.oss;

public class ClientConfiguration {
    private int maxConcurrentRequest = 5;
    private int connectionTimeout = 60 * 1000;
    private int socketTimeout = 60 * 1000;

    public int getMaxConcurrentRequest() {
        return maxConcurrentRequest;
    }

    /** At most this many requests of one client run at the same time. */
    public void setMaxConcurrentRequest(int maxConcurrentRequest) {
        this.maxConcurrentRequest = maxConcurrentRequest;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }
}
