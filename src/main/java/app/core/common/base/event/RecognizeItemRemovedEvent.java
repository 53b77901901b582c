package app.core.common.base.event;

/**
 * Posted when a recognised item is removed. Carries no data.
 */
public class RecognizeItemRemovedEvent {
}
