/*
 * Recognition modes with which an EventBatch is tagged.
 */
package app.stats.event;

public enum  RecognitionMode {
    None,
    RealTime,
    OneSentence,
    ASRSDKUV
}
