package app.core.common.base.event;

/**
 * Posted when the current class changes. Carries no data.
 */
public class ClassChangedEvent {
}
