/*
 * Holds the editing counts of one theme page for a sheet: photos and texts placed against their
 * maximums, plus page, child and order ids and a display name. The main constructor and the id
 * setters reject null for the four ids but accept a null name. Counts are stored as given, with no
 * check that a current value stays within its maximum. The masked constructor swaps chosen
 * arguments for defaults, and the no-argument constructor uses it to build an item with empty
 * strings and zero counts.
 */
package com.soldelix.bizalbum.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ThemeItem {
    private String childId;
    private String name;
    private String orderId;
    private String pageId;
    private int photoCurrent;
    private int photoMax;
    private String sheetId;
    private int textCurrent;
    private int textMax;

    /**
     * Throws on a null sheet, page, child or order id before any field is assigned.
     */
    public ThemeItem(String sheetId, String name, int photoCurrent, int photoMax, int textCurrent, int textMax, String pageId, String childId, String orderId) {
        Intrinsics.checkNotNullParameter(sheetId, "sheetId");
        Intrinsics.checkNotNullParameter(pageId, "pageId");
        Intrinsics.checkNotNullParameter(childId, "childId");
        Intrinsics.checkNotNullParameter(orderId, "orderId");
        this.sheetId = sheetId;
        this.name = name;
        this.photoCurrent = photoCurrent;
        this.photoMax = photoMax;
        this.textCurrent = textCurrent;
        this.textMax = textMax;
        this.pageId = pageId;
        this.childId = childId;
        this.orderId = orderId;
    }

    public final String getChildId() {
        return this.childId;
    }

    public final String getName() {
        return this.name;
    }

    public final String getOrderId() {
        return this.orderId;
    }

    public final String getPageId() {
        return this.pageId;
    }

    public final int getPhotoCurrent() {
        return this.photoCurrent;
    }

    public final int getPhotoMax() {
        return this.photoMax;
    }

    public final String getSheetId() {
        return this.sheetId;
    }

    public final int getTextCurrent() {
        return this.textCurrent;
    }

    public final int getTextMax() {
        return this.textMax;
    }

    public final void setChildId(String childId) {
        Intrinsics.checkNotNullParameter(childId, "<set-?>");
        this.childId = childId;
    }

    /**
     * The only string setter that accepts null, in line with the nullable name parameter of the
     * constructor.
     */
    public final void setName(String name) {
        this.name = name;
    }

    public final void setOrderId(String orderId) {
        Intrinsics.checkNotNullParameter(orderId, "<set-?>");
        this.orderId = orderId;
    }

    public final void setPageId(String pageId) {
        Intrinsics.checkNotNullParameter(pageId, "<set-?>");
        this.pageId = pageId;
    }

    public final void setPhotoCurrent(int photoCurrent) {
        this.photoCurrent = photoCurrent;
    }

    public final void setPhotoMax(int photoMax) {
        this.photoMax = photoMax;
    }

    public final void setSheetId(String sheetId) {
        Intrinsics.checkNotNullParameter(sheetId, "<set-?>");
        this.sheetId = sheetId;
    }

    public final void setTextCurrent(int textCurrent) {
        this.textCurrent = textCurrent;
    }

    public final void setTextMax(int textMax) {
        this.textMax = textMax;
    }

    // Each set bit in defaultsMask replaces the matching argument with its default value.
    public ThemeItem(String sheetId, String name, int photoCurrent, int photoMax, int textCurrent, int textMax, String pageId, String childId, String orderId, int defaultsMask, DefaultConstructorMarker marker) {
        // Bits follow argument order from 1 up to 256; for example a mask of 34 (2 + 32) turns
        // name into "" and textMax into 0 and keeps the other seven arguments. Strings default to
        // "" and counts to 0.
        this((defaultsMask & 1) != 0 ? "" : sheetId, (defaultsMask & 2) != 0 ? "" : name, (defaultsMask & 4) != 0 ? 0 : photoCurrent, (defaultsMask & 8) != 0 ? 0 : photoMax, (defaultsMask & 16) != 0 ? 0 : textCurrent, (defaultsMask & 32) == 0 ? textMax : 0, (defaultsMask & 64) != 0 ? "" : pageId, (defaultsMask & 128) != 0 ? "" : childId, (defaultsMask & 256) == 0 ? orderId : "");
    }

    public ThemeItem() {
        // 511 sets all nine bits (1 + 2 + ... + 256), so every null and zero passed here is
        // replaced, the four ids become "" and the null checks pass.
        this(null, null, 0, 0, 0, 0, null, null, null, 511, null);
    }
}
