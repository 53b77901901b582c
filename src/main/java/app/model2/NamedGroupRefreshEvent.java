package app.model2;

/**
 * Posted after the named groups were refreshed. Carries no data.
 */
public class NamedGroupRefreshEvent {
}
