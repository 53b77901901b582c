package app.core.common.base.event;

/**
 * Posted to hold gallery reloads until a ReloadResumeEvent. Carries no data.
 */
public class ReloadPauseEvent {
}
