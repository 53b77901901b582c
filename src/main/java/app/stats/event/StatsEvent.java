package app.stats.event;

/**
 * Statistic Event
 *
 */
public class StatsEvent {
}
