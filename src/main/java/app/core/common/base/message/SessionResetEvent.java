package app.core.common.base.message;

/**
 * Asks the camera to start a new capture session: new start time, no photos, count 0.
 */
public class SessionResetEvent {
}
