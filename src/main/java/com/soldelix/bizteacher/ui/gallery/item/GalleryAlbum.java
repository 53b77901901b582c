/*
 * An album view model that answers title, name, cover, description and count queries from the
 * first PersonItem in items, and flattens photoEntries into plain photo items. Every items-based
 * getter returns an empty string, 0 or false when items is null or empty. The display and
 * emptiness helpers build on getTitle and getPhotoCount rather than reading items directly.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import android.text.TextUtils;

import com.soldelix.bizteacher.ui.group.adapter.item.PersonItem;
import com.soldelix.tonot.common.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class GalleryAlbum {
    public int version;
    public int totalCount;
    public int position;
    public List<PersonItem> items;
    public List<GroupedGalleryPhotoItem> photoEntries;

    public String getTitle() {
        if (CollectionUtils.isEmpty(items)) {
            return "";
        }
        String title = items.get(0).getTitle();
        // Falls back to the first item's default title when its own title is empty.
        return TextUtils.isEmpty(title) ? items.get(0).getDefaultTitle() : title;
    }

    public String getName() {
        if (CollectionUtils.isEmpty(items)) {
            return "";
        }
        return items.get(0).getDefaultTitle();
    }

    public String getCoverPath2() {
        if (CollectionUtils.isEmpty(items)) {
            return "";
        } else {
            return items.get(0).getCoverPath();
        }
    }

    /**
     * Returns null, not an empty list, when there are no entries. Otherwise it returns one
     * galleryPhoto per entry, in entry order.
     */
    public List<GalleryPhotoItem> getPhotos() {
        if (CollectionUtils.isEmpty(photoEntries)) {
            return null;
        }
        List<GalleryPhotoItem> photos = new ArrayList<>(photoEntries.size());
        for (GroupedGalleryPhotoItem item : photoEntries) {
            photos.add(item.galleryPhoto);
        }
        return photos;
    }

    public int getPhotoCount() {
        if (CollectionUtils.isEmpty(items)) {
            return 0;
        }
        return items.get(0).getCount();
    }

    public String getDisplayTitle() {
        String title = getTitle();
        // With no title, the photo count is shown instead, for example "12". With no items at all
        // this gives "0", because getTitle returns "".
        return TextUtils.isEmpty(title) ? String.valueOf(getPhotoCount()) : title;
    }

    public String getDescription() {
        if (CollectionUtils.isEmpty(items)) {
            return "";
        }
        return items.get(0).getName();
    }

    public String getRawTitle() {
        if (CollectionUtils.isEmpty(items)) {
            return "";
        }
        return items.get(0).getTitle();
    }

    /**
     * Unlike isTitleEmpty, this returns false when there are no items, and it checks only the raw
     * title without the default-title fallback.
     */
    public boolean isRawTitleEmpty() {
        if (CollectionUtils.isEmpty(items)) {
            return false;
        }
        return TextUtils.isEmpty(items.get(0).getTitle());
    }

    public boolean hasTitle() {
        return !TextUtils.isEmpty(getTitle());
    }

    public boolean isEmpty() {
        // Emptiness is judged only by the first item's count, or 0 when items are missing.
        // photoEntries is not consulted.
        return getPhotoCount() == 0;
    }

    public boolean isTitleEmpty() {
        return TextUtils.isEmpty(getTitle());
    }
}
