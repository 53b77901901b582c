package app.core.common.base.event;

/**
 * Posted to make the home page reload. Carries no data.
 */
public class RefreshHomeEvent {
}
