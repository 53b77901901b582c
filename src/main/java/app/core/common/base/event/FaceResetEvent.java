package app.core.common.base.event;

/**
 * Posted when the recognised faces are reset. Carries no data.
 */
public class FaceResetEvent {
}
