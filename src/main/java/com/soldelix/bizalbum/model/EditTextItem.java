/*
 * Carries the state for editing one text entry: order, sheet, album and user identifiers, a title,
 * page and element relation info, image index, image count and a has-image flag. Every field
 * except orderId can be replaced through a setter. The mask constructor substitutes defaults for
 * selected arguments before delegating to the full constructor.
 */
package com.soldelix.bizalbum.model;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.List;

public final class EditTextItem {
    private String albumId;
    private List<ElementRelationInfo> elementRelationInfos;
    private boolean hasImg;
    private int imgCount;
    /**
     * imgIndex and imgCount are stored as given; nothing here keeps the index below the count.
     */
    private int imgIndex;
    /**
     * The only final field, with no setter, so the order id is fixed at construction.
     */
    private final String orderId;
    private PageRelationInfo pageInfo;
    private String sheetId;
    private String title;
    private String userId;
    private String userName;

    public EditTextItem(String title, String orderId, String sheetId, String albumId, String userId, PageRelationInfo pageInfo, List<ElementRelationInfo> elementRelationInfos, int imgIndex, int imgCount, boolean hasImg, String userName) {
        this.title = title;
        this.orderId = orderId;
        this.sheetId = sheetId;
        this.albumId = albumId;
        this.userId = userId;
        this.pageInfo = pageInfo;
        this.elementRelationInfos = elementRelationInfos;
        this.imgIndex = imgIndex;
        this.imgCount = imgCount;
        this.hasImg = hasImg;
        this.userName = userName;
    }

    public final String getAlbumId() {
        return this.albumId;
    }

    public final List<ElementRelationInfo> getElementRelationInfos() {
        return this.elementRelationInfos;
    }

    public final boolean getHasImg() {
        return this.hasImg;
    }

    public final int getImgCount() {
        return this.imgCount;
    }

    public final int getImgIndex() {
        return this.imgIndex;
    }

    public final String getOrderId() {
        return this.orderId;
    }

    public final PageRelationInfo getPageInfo() {
        return this.pageInfo;
    }

    public final String getSheetId() {
        return this.sheetId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final String getUserName() {
        return this.userName;
    }

    public final void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public final void setElementRelationInfos(List<ElementRelationInfo> elementRelationInfos) {
        this.elementRelationInfos = elementRelationInfos;
    }

    public final void setHasImg(boolean hasImg) {
        this.hasImg = hasImg;
    }

    public final void setImgCount(int imgCount) {
        this.imgCount = imgCount;
    }

    public final void setImgIndex(int imgIndex) {
        this.imgIndex = imgIndex;
    }

    public final void setPageInfo(PageRelationInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public final void setSheetId(String sheetId) {
        this.sheetId = sheetId;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Each mask bit stands for a parameter position: 1 title, 4 sheetId, 8 albumId and 16 userId
     * become "", 64 gives a new empty ArrayList, 128 sets imgIndex to 0, and 1024 makes userName
     * "". orderId, pageInfo, imgCount and hasImg are always used as passed. For example, mask 65
     * (1 + 64) gives an empty title and a fresh list, and each default list belongs to that
     * instance alone.
     */
    public EditTextItem(String title, String orderId, String sheetId, String albumId, String userId, PageRelationInfo pageInfo, List elementRelationInfos, int imgIndex, int imgCount, boolean hasImg, String userName, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : title, orderId, (mask & 4) != 0 ? "" : sheetId, (mask & 8) != 0 ? "" : albumId, (mask & 16) != 0 ? "" : userId, pageInfo, (mask & 64) != 0 ? new ArrayList() : elementRelationInfos, (mask & 128) != 0 ? 0 : imgIndex, imgCount, hasImg, (mask & 1024) != 0 ? "" : userName);
    }
}
