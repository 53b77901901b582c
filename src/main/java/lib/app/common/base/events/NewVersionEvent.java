package lib.app.common.base.events;

/**
 * Posted by TeacherActivity when the server reports a version newer than the installed one.
 */
public class NewVersionEvent {
}
