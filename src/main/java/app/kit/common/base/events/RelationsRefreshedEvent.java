package app.kit.common.base.events;

/**
 * Posted on EventBus after DataCenter has stored fresh relations and user infos from the server.
 */
public class RelationsRefreshedEvent {
}
