package app.voice.sdk.audio.source;

import audio.error.AudioRecognizeException;

/**
 * 音频数据源
 */
public interface AudioSource {

    /**
     * 停止录音
     */
    void stop();

    /**
     * 开始录音
     */
    void start() throws AudioRecognizeException;

    /**
     * @return 数据分段缓冲区大小
     */
    int getBufferLength();

    /**
     * 读取音频数据到out
     *
     * @param out    输出缓冲区
     * @param length 读取的长度
     * @return 实际读取的长度
     */
    int read(short[] out, int length);

}
