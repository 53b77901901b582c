package app.shared.kit.core.event;

/**
 * Posted when the photo-handling screen is left. Carries no data.
 */
public class PageExitEvent {
}
