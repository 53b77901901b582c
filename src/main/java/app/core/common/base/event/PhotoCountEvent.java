package app.core.common.base.event;

/**
 * Posted when the photo counts change. Carries no data.
 */
public class PhotoCountEvent {
}
