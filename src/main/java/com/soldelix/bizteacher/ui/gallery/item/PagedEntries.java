/*
 * Bundles album entries with paging settings, a state object and a span count. createEntries
 * replaces entries with count new ones numbered 0 to count-1. Each is stamped with config's
 * timestamp and titled with the footer MixManager builds from that timestamp and index, so config
 * must be set before the call.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import app.album.mix.MixManager;

import java.util.ArrayList;
import java.util.List;

public class PagedEntries {
    public List<AlbumEntry> entries;
    public int pageSize;
    public List<GalleryPhotoItem> pages;
    public GalleryState config;
    public int spanCount;

    public void createEntries(int count) {
        this.entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            AlbumEntry entry = new AlbumEntry();
            entry.count = i;
            entry.timestamp = this.config.timestamp;
            entry.title = MixManager.getInstance().getPageFooter(entry.timestamp, entry.count);
            this.entries.add(entry);
        }
    }
}
