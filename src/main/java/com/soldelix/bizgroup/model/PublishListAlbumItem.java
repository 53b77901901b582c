/*
 * Holds the state of one album publish: the list of items, an optional byte payload, the album's
 * old and new ids, an order id, an MD5 string and a progress value, all changed through getters
 * and setters. Only the list is checked for null; every other field may be null, and progress has
 * no enforced range.
 */
package com.soldelix.bizgroup.model;

import androidx.annotation.Keep;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

@Keep
public final class PublishListAlbumItem {
    private String albumId;
    private byte[] data;
    private ArrayList<com.soldelix.bizgroup.model.PublishAlbumItem> list;
    private String md5;
    private String newAlbumId;
    private String orderId;
    private float progress;

    /**
     * Kotlin's null check throws NullPointerException if list is null; the array and strings are
     * stored by reference, so later changes by the caller show through.
     */
    public PublishListAlbumItem(ArrayList<com.soldelix.bizgroup.model.PublishAlbumItem> list, byte[] data, String albumId, String newAlbumId, String orderId, String md5, float progress) {
        Intrinsics.checkNotNullParameter(list, "list");
        this.list = list;
        this.data = data;
        this.albumId = albumId;
        this.newAlbumId = newAlbumId;
        this.orderId = orderId;
        this.md5 = md5;
        this.progress = progress;
    }

    public final ArrayList<com.soldelix.bizgroup.model.PublishAlbumItem> getList() {
        return this.list;
    }

    public final void setList(ArrayList<com.soldelix.bizgroup.model.PublishAlbumItem> arrayList) {
        // Keeps the non-null list rule after construction, since a null argument throws here.
        Intrinsics.checkNotNullParameter(arrayList, "<set-?>");
        this.list = arrayList;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public final String getAlbumId() {
        return this.albumId;
    }

    public final void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public final String getNewAlbumId() {
        return this.newAlbumId;
    }

    public final void setNewAlbumId(String newAlbumId) {
        this.newAlbumId = newAlbumId;
    }

    public final String getOrderId() {
        return this.orderId;
    }

    public final void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public final String getMd5() {
        return this.md5;
    }

    public final void setMd5(String md5) {
        this.md5 = md5;
    }

    public final float getProgress() {
        return this.progress;
    }

    public final void setProgress(float progress) {
        this.progress = progress;
    }
}
