package app.core.common.base.event;

/**
 * Posted when the groups change. Carries no data.
 */
public class GroupChangeEvent {
}
