/*
 * Pairs a timestamp with a select-all flag for a date entry in a result list. The timestamp is
 * given at construction and can be changed later, while selectAll starts false.
 */
package com.soldelix.bizteacher.model;

public class GroupResultDateItem {

    private boolean selectAll;
    private long timeStamp;

    public GroupResultDateItem(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
