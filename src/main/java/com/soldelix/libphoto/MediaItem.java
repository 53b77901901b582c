package com.soldelix.libphoto;

/**
 * One picture or video of the device gallery: its file path and, for a video, its length in
 * milliseconds (0 for a picture).
 */
public class MediaItem {
    private final String path;
    private final long duration;

    public MediaItem(String path, long duration) {
        this.path = path;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }
}
