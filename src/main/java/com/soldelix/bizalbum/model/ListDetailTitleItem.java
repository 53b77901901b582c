/*
 * Pairs a page title, which can be renamed, with page info fixed at construction.
 */
package com.soldelix.bizalbum.model;

import album.storage.PageRelationInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ListDetailTitleItem {
    private final PageRelationInfo pageInfo;
    private String name;

    public ListDetailTitleItem(String name, PageRelationInfo pageInfo) {
        this.name = name;
        this.pageInfo = pageInfo;
    }

    public final String getName() {
        return this.name;
    }

    public final PageRelationInfo getPageInfo() {
        return this.pageInfo;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Mask bit 1 replaces name with ""; pageInfo is always used as passed.
     */
    public ListDetailTitleItem(String name, PageRelationInfo pageInfo, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : name, pageInfo);
    }
}
