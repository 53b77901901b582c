/*
 * Pairs a PageRelationInfo with an int count, set in the constructor and replaceable through the
 * setters. Neither value is checked, so pageInfo may be null and count may be zero or negative.
 */
package com.soldelix.growalbum.model;

import album.storage.PageRelationInfo;

public class BatchEditAddItem {

    private PageRelationInfo pageInfo;

    private int count;

    public BatchEditAddItem(PageRelationInfo pageInfo, int count) {
        this.pageInfo = pageInfo;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public PageRelationInfo getPageInfo() {
        return pageInfo;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPageInfo(PageRelationInfo pageInfo) {
        this.pageInfo = pageInfo;
    }
}
