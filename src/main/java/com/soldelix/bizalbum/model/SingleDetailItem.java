/*
 * Groups an album, child, order and sheet identifier with a child name, page name, list position,
 * a page relation record and that page's element relation records, as a mutable bean with plain
 * getters and setters. Nothing is validated: any object field may be null, and position is 0 until
 * set. The element list is stored and returned as the same reference, so a change made through the
 * list is seen by every holder of this item.
 */
package com.soldelix.bizalbum.model;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import java.util.List;

public class SingleDetailItem {
    private String albumId;
    private String childId;
    private String childName;
    /**
     * Stored exactly as passed to the setter; no copy is taken on set or on get.
     */
    private List<ElementRelationInfo> elementRelationInfos;
    private String orderId;
    private PageRelationInfo pageInfo;
    private String pageName;
    /**
     * No range check, so negative values are kept as given.
     */
    private int position;
    private String sheetId;

    public String getAlbumId() {
        return this.albumId;
    }

    public String getChildId() {
        return this.childId;
    }

    public String getChildName() {
        return this.childName;
    }

    public List<ElementRelationInfo> getElementRelationInfos() {
        return this.elementRelationInfos;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public PageRelationInfo getPageInfo() {
        return this.pageInfo;
    }

    public String getPageName() {
        return this.pageName;
    }

    public int getPosition() {
        return this.position;
    }

    public String getSheetId() {
        return this.sheetId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public void setChildName(String childName) {
        this.childName = childName;
    }

    public void setElementRelationInfos(List<ElementRelationInfo> elementRelationInfos) {
        this.elementRelationInfos = elementRelationInfos;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPageInfo(PageRelationInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSheetId(String sheetId) {
        this.sheetId = sheetId;
    }
}
