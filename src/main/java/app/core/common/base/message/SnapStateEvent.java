package app.core.common.base.message;

/**
 * Turns the camera's auto-snap on or off; applied only while auto mode is on.
 */
public class SnapStateEvent {
    public final boolean checked;

    public SnapStateEvent(boolean checked) {
        this.checked = checked;
    }
}
