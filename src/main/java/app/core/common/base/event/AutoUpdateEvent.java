package app.core.common.base.event;

/**
 * Posted when the automatic update setting changes. Carries no data.
 */
public class AutoUpdateEvent {
}
