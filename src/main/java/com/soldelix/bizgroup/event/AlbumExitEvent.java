package com.soldelix.bizgroup.event;

/**
 * An order's album was left (the H5 page exits it); id is that order's id, null when not known.
 */
public class AlbumExitEvent {
    private final String id;

    public AlbumExitEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
