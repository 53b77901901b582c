package app.asr.task;

/**
 * An event of a recognition task, passed to RecognizeListener.
 */
public interface TaskEvent {
}
