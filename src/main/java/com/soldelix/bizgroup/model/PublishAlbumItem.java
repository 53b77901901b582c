/*
 * Holds the values for one album page in a publish flow. The constructor sets all of them at once,
 * and they are then read or changed through getters and setters. The order id is fixed at
 * construction because it is final and has no setter; every other value can be replaced. The @Keep
 * annotation tells the code shrinker not to remove or rename the class and its members.
 */
package com.soldelix.bizgroup.model;

import androidx.annotation.Keep;

import com.soldelix.tonot.common.storage.users.publish.PublishResource;

import java.util.ArrayList;

@Keep
public final class PublishAlbumItem {

    /**
     * 标题
     */
    private String title;
    private int index;
    private final String orderId;

    private String sheetId;
    private String albumId;
    private String pageId;
    private float width;
    private float height;
    private String diff;
    private int version;
    private float progress;
    private ArrayList<PublishResource> resourceList;
    private String userId;

    /**
     * Takes 13 values in a fixed order. Seven are Strings and three are floats, so swapping two
     * ids, or width and height, still compiles and can go unnoticed; check call sites against this
     * order.
     */
    public PublishAlbumItem(String title, int index, String orderId, String sheetId,
                            String albumId, String pageId, float width, float height, String diff,
                            int version, float progress, ArrayList<PublishResource> resourceList, String userId) {
        this.title = title;
        this.index = index;
        this.orderId = orderId;
        this.sheetId = sheetId;
        this.albumId = albumId;
        this.pageId = pageId;
        this.width = width;
        this.height = height;
        this.diff = diff;
        this.version = version;
        this.progress = progress;
        // The list is stored by reference, so later changes the caller makes to it show up here,
        // and getResourceList returns that same list.
        this.resourceList = resourceList;
        this.userId = userId;
    }

    public final String getAlbumId() {
        return this.albumId;
    }

    public final void setAlbumId(String value) {
        this.albumId = value;
    }

    public final String getDiff() {
        return this.diff;
    }

    public final void setDiff(String value) {
        this.diff = value;
    }

    public final float getHeight() {
        return this.height;
    }

    public final void setHeight(float value) {
        this.height = value;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int value) {
        this.index = value;
    }

    /**
     * No setter exists for the order id, so it keeps the constructor's value for the item's whole
     * lifetime.
     */
    public final String getOrderId() {
        return this.orderId;
    }

    public final String getPageId() {
        return this.pageId;
    }

    public final void setPageId(String value) {
        this.pageId = value;
    }

    public final float getProgress() {
        return this.progress;
    }

    public final void setProgress(float value) {
        this.progress = value;
    }

    public final ArrayList<PublishResource> getResourceList() {
        return this.resourceList;
    }

    public final void setResourceList(ArrayList<PublishResource> value) {
        this.resourceList = value;
    }

    public final String getSheetId() {
        return this.sheetId;
    }

    public final void setSheetId(String value) {
        this.sheetId = value;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String value) {
        this.title = value;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final void setUserId(String value) {
        this.userId = value;
    }

    public final int getVersion() {
        return this.version;
    }

    public final void setVersion(int value) {
        this.version = value;
    }

    public final float getWidth() {
        return this.width;
    }

    public final void setWidth(float value) {
        this.width = value;
    }
}
