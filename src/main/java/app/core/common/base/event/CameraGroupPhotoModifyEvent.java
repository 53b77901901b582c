package app.core.common.base.event;

/**
 * Posted when photos of a camera group change. Carries no data.
 */
public class CameraGroupPhotoModifyEvent {
}
