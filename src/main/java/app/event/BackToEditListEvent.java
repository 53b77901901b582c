package app.event;

/**
 * Posted on EventBus when a flow unwinds back to the edit list screen.
 */
public class BackToEditListEvent {
}
