package app.core.common.base.event;

/**
 * Posted when the state of photos changes. Carries no data.
 */
public class PhotoStateChangedEvent {
}
