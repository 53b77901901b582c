package app.lib.common.base.event;

/**
 * Posted when a per-child publish was handed to the publish queue. Carries no data.
 */
public class PublishSuccessEvent {
}
