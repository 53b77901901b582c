/*
 * Holds one album sheet of at most two pages, read from JSON, and checks each page before it joins
 * the sheet. setAlbum must run before insertPage, because insertPage compares pages against the
 * size and material copied there and takes new page ids from the album. setId formats a number as
 * the sheet id.
 */
package com.soldelix.tonot.libmediaeffect.album;

import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage.PageLocation;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage.PageType;
import com.soldelix.tonot.libmediaeffect.page.LQPageMaterial;
import com.soldelix.tonot.libmediaeffect.page.LQPageSize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public final class LQAlbumSheet {

    @SerializedName("id")
    private String mId;
    @SerializedName("type")
    private PageType mType;
    @SerializedName("pages")
    private ArrayList<LQAlbumPage> mPages;

    /**
     * Kept weak so the sheet does not keep the album reachable; if the album is gone, get()
     * returns null and insertPage throws.
     */
    private transient WeakReference<LQAlbum> mAlbum;
    private transient LQPageSize mSize;
    private transient LQPageMaterial mMaterial;

    private boolean insertPage(final LQAlbumPage page, final int index) {
        if (!page.isValid()) {
            return false;
        }
        // Rejects the page when the sheet is already full, the index is beyond 1 or past the
        // current end, or the page already carries an id. It also rejects a size or type that is
        // not the sheet's own.
        if (2 <= mPages.size() || 1 < index || mPages.size() < index || !page.getId().isEmpty()
                || !mSize.equals(page.getSize()) || page.getType() != mType) {
            return false;
        }
        // A General page passes regardless of material, while any other material must equal the
        // sheet's copy.
        if (page.getMaterial() != LQPageMaterial.General && !mMaterial.equals(page.getMaterial())) {
            return false;
        }
        // P1 pages may only go at index 0 and P2 pages only at index 1. On an empty sheet, index 1
        // is already rejected above (size 0 is less than 1), so a P2 page needs a page at 0 first.
        if (PageLocation.P1 == page.getLocation() && 0 != index) {
            return false;
        }
        if (PageLocation.P2 == page.getLocation() && 1 != index) {
            return false;
        }
        // The id is fetched only after every check passes, so a rejected page keeps its empty id.
        page.setId(mAlbum.get().fetchPageId());
        mPages.add(index, page);
        return true;
    }

    private LQAlbumPage removePage(final int index) {
        // An index at or past the end yields null rather than throwing.
        if (mPages.size() > index) {
            return mPages.remove(index);
        }
        return null;
    }

    public String getId() {
        return mId;
    }

    public ArrayList<LQAlbumPage> getPages() {
        return mPages;
    }

    public PageType getType() {
        return mType;
    }

    void setAlbum(final LQAlbum album) {
        mAlbum = new WeakReference<>(album);
        mSize = new LQPageSize(album.getSize());
        mMaterial = new LQPageMaterial(album.getMaterial());
    }

    void setId(final int id) {
        // Zero-pads to six digits: id 42 becomes "000042", while ids above 999999 keep all their
        // digits.
        mId = String.format(Locale.getDefault(), "%06d", id);
    }
}
