package com.soldelix.bizgroup.event;

/**
 * Has no fields, so its type alone carries the meaning.
 */
public class AlbumModifyEvent {
}
