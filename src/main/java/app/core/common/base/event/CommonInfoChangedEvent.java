package app.core.common.base.event;

/**
 * Posted when the common (school, class, user) info changes. Carries no data.
 */
public class CommonInfoChangedEvent {
}
