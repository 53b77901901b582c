package app.core.common.base.event;

/**
 * Posted when the stored entity relations were updated. Carries no data.
 */
public class EntityRelationUpdatedEvent {
}
