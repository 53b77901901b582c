package lib.app.common.base.events;

/**
 * Posted by TeacherActivity when the album tab is double tapped.
 */
public class AlbumDoubleTapEvent {
}
