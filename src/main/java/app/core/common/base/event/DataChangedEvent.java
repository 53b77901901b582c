package app.core.common.base.event;

/**
 * Posted when the home data change. Carries no data.
 */
public class DataChangedEvent {
}
