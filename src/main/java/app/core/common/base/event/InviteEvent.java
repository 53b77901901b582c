package app.core.common.base.event;

/**
 * Asks for an invitation to a class to be shared: the class id, a title and the share text.
 */
public class InviteEvent {
    private final String classId;
    private final String title;
    private final String text;

    public InviteEvent(String classId, String title, String text) {
        this.classId = classId;
        this.title = title;
        this.text = text;
    }

    public String getClassId() {
        return classId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
