/*
 * Holds one poster section: a title, a list of label elements and one image element. Besides the
 * full constructor it has a Kotlin-style defaults constructor driven by a bit mask. The no-arg
 * constructor passes mask 7, so it starts with an empty title, a new empty list and no image.
 */
package com.soldelix.bizteacher.model;

import album.storage.ElementRelationInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;

public final class PosterContentItem {
    private String title;
    private ArrayList<ElementRelationInfo> labelElementList;
    private ElementRelationInfo imageElement;

    public final ElementRelationInfo getImageElement() {
        return this.imageElement;
    }

    public final ArrayList<ElementRelationInfo> getLabelElementList() {
        return this.labelElementList;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setImageElement(ElementRelationInfo imageElement) {
        this.imageElement = imageElement;
    }

    public final void setLabelElementList(ArrayList<ElementRelationInfo> labelElementList) {
        this.labelElementList = labelElementList;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public PosterContentItem(String title, ArrayList<ElementRelationInfo> labelElementList, ElementRelationInfo imageElement) {
        this.title = title;
        this.labelElementList = labelElementList;
        this.imageElement = imageElement;
    }

    // Bits of mask select which arguments fall back to their defaults
    public PosterContentItem(String title, ArrayList labelElementList, ElementRelationInfo imageElement, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : title, (mask & 2) != 0 ? new ArrayList() : labelElementList, (mask & 4) != 0 ? null : imageElement);
    }

    /**
     * 7 = 1 | 2 | 4 sets all three defaults, so getLabelElementList is non-null right after
     * construction.
     */
    public PosterContentItem() {
        this(null, null, null, 7, null);
    }
}
