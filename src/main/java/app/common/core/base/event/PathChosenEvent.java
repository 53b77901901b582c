package app.common.core.base.event;

/** Posted when the chosen photo paths were saved. */
public class PathChosenEvent {
}
