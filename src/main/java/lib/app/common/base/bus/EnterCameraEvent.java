package lib.app.common.base.bus;

/**
 * Posted sticky by TeacherActivity just before it switches to the camera tab.
 */
public class EnterCameraEvent {
}
