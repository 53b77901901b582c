/*
 * Wraps either a gallery photo or a group state as one row of a multi-type list adapter, and
 * reports the row type by which field is set.
 */
package com.soldelix.bizteacher.ui.art.artdata;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryState;

public final class ArtItemEntity implements MultiItemEntity{
    private GalleryPhotoItem art;

    private GalleryState group;

    public final GalleryPhotoItem getArt() {
        return art;
    }
    public final GalleryState getGroup() {
        return group;
    }

    public final void setArt(GalleryPhotoItem art) {
        this.art = art;
    }
    public final void setGroup(GalleryState group) {
        this.group = group;
    }

    // 1: group header, 2: art
    @Override
    public int getItemType() {
        // The group check comes first, so an entity with both fields set is a header (1).
        if (group != null) {
            return 1;
        } else {
            return 2;
        }
    }
}
