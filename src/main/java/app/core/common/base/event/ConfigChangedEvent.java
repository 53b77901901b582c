package app.core.common.base.event;

/**
 * Posted when the camera settings change, so the camera reloads them. Carries no data.
 */
public class ConfigChangedEvent {
}
