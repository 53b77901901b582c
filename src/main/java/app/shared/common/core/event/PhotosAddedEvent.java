package app.shared.common.core.event;

/**
 * Posted when photos were added to a group from the add-photo screen. Carries no data.
 */
public class PhotosAddedEvent {
}
