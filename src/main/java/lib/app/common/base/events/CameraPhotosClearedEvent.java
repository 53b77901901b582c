package lib.app.common.base.events;

/**
 * Posted by TeacherActivity when the camera's unpublished photo count is cleared on leaving the camera.
 */
public class CameraPhotosClearedEvent {
}
