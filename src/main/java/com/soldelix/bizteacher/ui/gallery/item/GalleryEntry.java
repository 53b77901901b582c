/*
 * Wraps a GalleryAlbum with its list index and derives display values from it. An EmptyItem album
 * is titled with the ungrouped string, an album with an empty title gets the untitled string, and
 * any other album shows its description.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import app.util.AppUtils;
import app.resource.StringIds;

public class GalleryEntry {
    public int index;
    public GalleryAlbum item;

    public GalleryEntry(GalleryAlbum item, int index) {
        this.item = item;
        this.index = index;
    }

    public int getCount() {
        return item.getPhotoCount();
    }

    public int getPosition() {
        return item.totalCount;
    }

    public String getTitle() {
        if (isHeader()) {
            return AppUtils.getString2(StringIds.ungrouped_title);
        }
        return isSelectable() ? AppUtils.getString2(StringIds.untitled_album) : item.getDescription();
    }

    public boolean isHeader() {
        return item instanceof EmptyItem;
    }

    public boolean isSelectable() {
        return item.isTitleEmpty();
    }
}
