package app.asr;

import app.asr.task.TaskEvent;

/**
 * 语音识别通知接口
 */
public interface RecognizeListener<T extends TaskEvent> {

    /** 语音识别开始 */
    void onStart(T event);

    /** 语音识别成功 */
    void onSuccess(T event);

    /** 语音识别失败 */
    void onError(T event);

    /** 语音识别取消 */
    void onCancel(T event);

}
