package app.core.common.base.event;

/**
 * Posted when the recognition time range changes. Carries no data.
 */
public class UpdateDiscernTimeEvent {
}
