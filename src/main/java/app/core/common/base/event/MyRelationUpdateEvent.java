package app.core.common.base.event;

/**
 * Posted when the user's relations (classes, children) are updated. Carries no data.
 */
public class MyRelationUpdateEvent {
}
