package app.core.common.base.event;

/**
 * Posted when the group selection screen closes. Carries no data.
 */
public class SelectionClosedEvent {
}
