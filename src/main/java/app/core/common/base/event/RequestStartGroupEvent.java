package app.core.common.base.event;

/**
 * Posted when grouping of photos is requested. Carries no data.
 */
public class RequestStartGroupEvent {
}
