package app.base.common.core.event;

/**
 * Posted by the edit list when photos were marked published or not to publish. Carries no data.
 */
public class PublishStateChangedEvent {
}
