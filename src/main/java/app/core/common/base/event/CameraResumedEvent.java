package app.core.common.base.event;

/**
 * Posted when the camera screen resumes. Carries no data.
 */
public class CameraResumedEvent {
}
