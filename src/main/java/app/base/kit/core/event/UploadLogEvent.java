package app.base.kit.core.event;

/**
 * Posted when the user confirms the log dialog of the settings screen. Carries no data.
 */
public class UploadLogEvent {
}
