/*
 * Pairs a page's relation info with a list of album resource items; both can be replaced.
 */
package com.soldelix.bizalbum.model;

import album.image.AlbumResourceItem;
import album.storage.PageRelationInfo;

import java.util.ArrayList;

public final class RetainUpdateItem {

    private PageRelationInfo pageInfo;
    /**
     * Stored as given, and getList returns this same object, so changes made through it are seen
     * by anyone holding the list.
     */
    private ArrayList<AlbumResourceItem> list;

    public RetainUpdateItem(PageRelationInfo pageInfo, ArrayList<AlbumResourceItem> list) {
        this.pageInfo = pageInfo;
        this.list = list;
    }

    public final ArrayList<AlbumResourceItem> getList() {
        return this.list;
    }

    public final PageRelationInfo getPageInfo() {
        return this.pageInfo;
    }

    public final void setList(ArrayList<AlbumResourceItem> list) {
        this.list = list;
    }

    public final void setPageInfo(PageRelationInfo pageInfo) {
        this.pageInfo = pageInfo;
    }
}
