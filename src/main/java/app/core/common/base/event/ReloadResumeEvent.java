package app.core.common.base.event;

/**
 * Posted to let held gallery reloads run again. Carries no data.
 */
public class ReloadResumeEvent {
}
