/*
 * Immutable connect and read timeouts in milliseconds; AudioRecognizer applies the read value to
 * both the read and the write timeout of its HTTP client.
 */
package app.asr.config;

/**
 * 网络[连接、读写]超时配置
 */
public class TimeoutConfig {

    // 读写超时(单位：ms)
    private final int readTimeout;
    // [连接]超时(单位：ms)
    private final int connectTimeout;

    public TimeoutConfig(int connectTimeout, int writeTimeout, int readTimeout) {
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
