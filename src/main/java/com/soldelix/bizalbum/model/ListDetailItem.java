/*
 * Groups a page's sheet, order, album and user identifiers, page name, element relation list and
 * page info; only pageInfo can be replaced after construction.
 */
package com.soldelix.bizalbum.model;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;

public final class ListDetailItem {

    private final String sheetId;
    private final String pageName;
    private final String orderId;
    private final String albumId;
    private final String userId;
    /**
     * The reference is final, but the list it holds can still be changed through the object
     * getElementRelationInfos returns.
     */
    private final ArrayList<ElementRelationInfo> elementRelationInfos;
    private PageRelationInfo pageInfo;

    public ListDetailItem(String sheetId, String pageName, String orderId, String albumId, String userId, ArrayList<ElementRelationInfo> elementRelationInfos, PageRelationInfo pageInfo) {
        this.sheetId = sheetId;
        this.pageName = pageName;
        this.orderId = orderId;
        this.albumId = albumId;
        this.userId = userId;
        this.elementRelationInfos = elementRelationInfos;
        this.pageInfo = pageInfo;
    }

    public final String getAlbumId() {
        return this.albumId;
    }

    public final ArrayList<ElementRelationInfo> getElementRelationInfos() {
        return this.elementRelationInfos;
    }

    public final String getOrderId() {
        return this.orderId;
    }

    public final PageRelationInfo getPageInfo() {
        return this.pageInfo;
    }

    public final String getPageName() {
        return this.pageName;
    }

    public final String getSheetId() {
        return this.sheetId;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final void setPageInfo(PageRelationInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    /**
     * Mask bits 1, 2, 8 and 16 turn sheetId, pageName, albumId and userId into ""; orderId,
     * elementRelationInfos and pageInfo are always used as passed. For example, mask 3 empties
     * sheetId and pageName.
     */
    public ListDetailItem(String sheetId, String pageName, String orderId, String albumId, String userId, ArrayList elementRelationInfos, PageRelationInfo pageInfo, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : sheetId, (mask & 2) != 0 ? "" : pageName, orderId, (mask & 8) != 0 ? "" : albumId, (mask & 16) != 0 ? "" : userId, elementRelationInfos, pageInfo);
    }
}
