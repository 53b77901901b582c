package app.core.common.base.event;

/**
 * Posted after children were added to a class. Carries no data.
 */
public class ChildrenAddedEvent {
}
