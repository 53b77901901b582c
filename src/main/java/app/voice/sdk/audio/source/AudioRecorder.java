/*
 * Wraps an Android AudioRecord as an AudioSource that captures 16-bit PCM samples. The constructor
 * only computes the minimum buffer size. start builds the native recorder, read pulls samples from
 * it and stop releases it, so calls must run start, then read, then stop. A static flag shared by
 * all instances makes a second start fail until stop resets it.
 */
package app.voice.sdk.audio.source;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import app.config3.AudioConfig;
import audio.error.AudioRecognizeError;
import audio.error.AudioRecognizeException;

/**
 * 录音器
 */
public class AudioRecorder implements AudioSource {
    /**
     * Static, so it covers every instance in the process: while one recorder is running, start on
     * any other instance throws AUDIO_RECORD_MULTI_START.
     */
    private static boolean running = false;// 是否已经在录制了
    private AudioRecord recorder;// AudioRecord
    int audioSource;
    int sampleRate;
    int channelConfig;
    int audioFormat;
    int bufferSize;


    /**
     * @param audioSource   录音方式
     * @param sampleRate    采样率
     * @param numChannel    声道配置
     * @param sampleBitSize 音频编码格式
     */
    private AudioRecorder(int audioSource, int sampleRate, int numChannel, int sampleBitSize) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = numChannel;
        this.audioFormat = sampleBitSize;

        // getMinBufferSize returns bytes, not samples; the same value is passed to the AudioRecord
        // built in start.
        bufferSize = AudioRecord.getMinBufferSize(
                sampleRate,
                numChannel,
                sampleBitSize
        );


    }

    /**
     * 默认录音参数
     */
    public AudioRecorder() {
        // Uses the microphone, mono, 16-bit PCM and the sample rate from AudioConfig.
        this(MediaRecorder.AudioSource.MIC,
                AudioConfig.getSampleRate(),
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
    }

    @Override
    public int getBufferLength() {
        // Converts bytes to 16-bit samples, two bytes each; for example 1280 bytes gives 640
        // shorts.
        return bufferSize / 2;
    }

    @Override
    public int read(short[] out, int length) {
        // recorder exists only between a successful start and stop, so read is valid only in that
        // window.
        return recorder.read(out, 0, length);
    }

    @Override
    public void start() throws AudioRecognizeException {
        // 如果是在录制状态则报错
        if (running)
            throw new AudioRecognizeException(AudioRecognizeError.AUDIO_RECORD_MULTI_START);

        // 初始化
        recorder = new AudioRecord(
                audioSource,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
        );

        // 初始化失败则报错
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            // Releases the native resources of a recorder that failed to initialize and clears the
            // field before throwing.
            recorder.release();
            recorder = null;
            throw new AudioRecognizeException(AudioRecognizeError.AUDIO_RECORD_INIT_FAILED);
        }

        // 如果没有开始录制且已经初始化完成，则开始录制
        if (!running && null != recorder && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            // The flag is set before startRecording and cleared again on IllegalStateException, so
            // a failed start leaves later starts possible.
            running = true;// 标记为录制状态
            try {
                recorder.startRecording();
            } catch (IllegalStateException e) {
                running = false;
                recorder.release();
                recorder = null;
                throw new AudioRecognizeException(AudioRecognizeError.AUDIO_RECORD_START_FAILED);
            }
        } else throw new AudioRecognizeException(AudioRecognizeError.AUDIO_RECORD_START_FAILED);
    }

    @Override
    public void stop() {
        // Must follow a successful start, since recorder is null otherwise; clearing running lets
        // the next start proceed.
        recorder.stop();
        recorder.release();
        recorder = null;
        running = false;
    }
}
