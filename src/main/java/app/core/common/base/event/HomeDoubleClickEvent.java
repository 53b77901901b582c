package app.core.common.base.event;

/**
 * Posted when the home tab is tapped twice; lists scroll back to the top. Carries no data.
 */
public class HomeDoubleClickEvent {
}
