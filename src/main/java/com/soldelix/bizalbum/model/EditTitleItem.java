/*
 * Holds an editable page title with an index string and element info, next to page info that is
 * fixed after construction.
 */
package com.soldelix.bizalbum.model;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class EditTitleItem {
    private ElementRelationInfo elementInfo;
    private String index;
    private final PageRelationInfo pageInfo;
    private String title;

    public EditTitleItem(String title, PageRelationInfo pageInfo, String index, ElementRelationInfo elementInfo) {
        this.title = title;
        this.pageInfo = pageInfo;
        this.index = index;
        this.elementInfo = elementInfo;
    }

    public final ElementRelationInfo getElementInfo() {
        return this.elementInfo;
    }

    public final String getIndex() {
        return this.index;
    }

    public final PageRelationInfo getPageInfo() {
        return this.pageInfo;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setElementInfo(ElementRelationInfo elementInfo) {
        this.elementInfo = elementInfo;
    }

    public final void setIndex(String index) {
        this.index = index;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Mask bits 1 and 4 turn title and index into "", and bit 8 makes elementInfo null; pageInfo
     * is always as passed. For example, mask 13 applies all three.
     */
    public EditTitleItem(String title, PageRelationInfo pageInfo, String index, ElementRelationInfo elementInfo, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : title, pageInfo, (mask & 4) != 0 ? "" : index, (mask & 8) != 0 ? null : elementInfo);
    }
}
