package com.app.core.common.event;

/**
 * Posted when the guide flow is reset. Has no fields, so its type alone carries the meaning.
 */
public class GuideResetEvent {
}
