/*
 * Pairs a page relation record with the resource items that belong to that page. The constructor
 * and both setters throw on null, so neither field can be null once built. The list is held by
 * reference, so a caller that edits the returned list changes this item.
 */
package com.soldelix.bizalbum.model;

import androidx.annotation.Keep;

import album.image.AlbumResourceItem;
import album.storage.PageRelationInfo;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

/**
 * The androidx Keep annotation stops code shrinking from removing or renaming the class.
 */
@Keep
public final class UpdatePageItem {
    private PageRelationInfo info;
    private ArrayList<AlbumResourceItem> list;

    public UpdatePageItem(PageRelationInfo info, ArrayList<AlbumResourceItem> list) {
        Intrinsics.checkNotNullParameter(info, "info");
        Intrinsics.checkNotNullParameter(list, "list");
        this.info = info;
        this.list = list;
    }

    public final PageRelationInfo getInfo() {
        return this.info;
    }

    public final ArrayList<AlbumResourceItem> getList() {
        return this.list;
    }

    public final void setInfo(PageRelationInfo info) {
        Intrinsics.checkNotNullParameter(info, "<set-?>");
        this.info = info;
    }

    public final void setList(ArrayList<AlbumResourceItem> list) {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.list = list;
    }
}
