package app.core.common.base.event;

/**
 * Posted when a new task is inserted. Carries no data.
 */
public class TaskInsertEvent {
}
