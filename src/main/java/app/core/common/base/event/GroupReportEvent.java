package app.core.common.base.event;

/**
 * Posted when the gallery asks for the grouping report to be refreshed. Carries no data.
 */
public class GroupReportEvent {
}
