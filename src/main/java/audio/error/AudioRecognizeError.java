/*
 * Error types, each with a numeric code and a message; AudioRecognizeException copies both fields.
 */
package audio.error;

/**
 * 自定义异常类型
 */
public enum AudioRecognizeError {
    AUDIO_RECORD_INIT_FAILED(-200, "AudioRecord init failed"),// 初始化音频录制失败
    AUDIO_RECORD_START_FAILED(-201, "AudioRecord start failed"),// 开始录音失败
    AUDIO_RECORD_MULTI_START(-202, "AudioRecord multi start"),// 重复开始录音
    AUDIO_DETECTOR_START_FAILED(-203, "Audio detector start failed"),// 检测器启动失败
    AUDIO_RECOGNIZE_THREAD_START_FAILED(-204, "audio recognize thread start failed"), // 识别线程启动失败
    AUDIO_SOURCE_DATA_NULL(-205, "audio source data is null"),// 音频源数据为空
    AUDIO_SOURCE_FILE_NOT_EXIT(-206, "audio source file not exist"), // 音频源文件不存在
    AUDIO_FLOW_TIMEOUT(-207,"audio flow timeout");// 音频流超时

    AudioRecognizeError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Package-private so that AudioRecognizeException can read them directly.
     */
    int code;
    String message;
}
