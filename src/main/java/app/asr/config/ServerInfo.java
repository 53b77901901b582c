/*
 * Immutable holder for the audio sample rate, channel count and business token; AudioRecognizer
 * passes it unchanged to each RecognitionTask it builds.
 */
package app.asr.config;

/**
 * 服务器配置（连接、网络配置）
 */
public class ServerInfo {

    /** 采样率 */
    private final int sampleRate;

    /** 声道 */
    private final int channelCount;

    /** 业务方TOKEN */
    private final String token;

    /**
     * Values are stored as given, with no range or null check.
     */
    public ServerInfo(int sampleRate, int channelCount, String token) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.token = token;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public String getToken() {
        return token;
    }
}
