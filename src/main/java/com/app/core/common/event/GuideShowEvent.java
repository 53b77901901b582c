package com.app.core.common.event;

/**
 * Posted when the guide dialog is shown. Has no fields, so its type alone carries the meaning.
 */
public class GuideShowEvent {
}
