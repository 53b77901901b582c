package app.core.common.base.event;

/**
 * Posted when the camera screen pauses. Carries no data.
 */
public class CameraPausedEvent {
}
