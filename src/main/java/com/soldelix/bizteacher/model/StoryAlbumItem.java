package com.soldelix.bizteacher.model;

/**
 * One local image for the story album picker: its path and the file's modified time.
 */
public class StoryAlbumItem {
    private final String path;
    private final long time;

    public StoryAlbumItem(String path, long time) {
        this.path = path;
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public long getTime() {
        return time;
    }
}
