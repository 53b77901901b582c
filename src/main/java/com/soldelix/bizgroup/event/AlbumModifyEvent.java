package com.soldelix.bizgroup.event;

import java.util.Map;

/**
 * Orders whose child name changed: order id to the new name.
 */
public class AlbumModifyEvent {
    private final Map<String, String> map;

    public AlbumModifyEvent(Map<String, String> map) {
        this.map = map;
    }

    public Map<String, String> getMap() {
        return map;
    }
}
