/*
 * Describes one filter choice as an int type code, with an optional start and end time, and turns
 * the code into a localized label. getTitle reads only the type, so the times matter only to code
 * that reads them through their getters.
 */
package com.soldelix.bizteacher.model;

import app.util.AppUtils;
import app.resource.StringIds;

public class TimeFilterModel {

    /**
     * Allowed values for type. getTitle has its own label for each of them except CUSTOM.
     */
    public static final int ALL = 0;
    public static final int DAY = 1;
    public static final int LAST = 2;
    public static final int WEEK = 3;
    public static final int MONTH = 4;
    public static final int LAST_DAY = 5;
    public static final int CUSTOM = 6;
    public static final int IS_PUBLISH = 7;
    public static final int UN_PUBLISH = 8;
    public static final int IN_PUBLISH = 9;
    public static final int IGNORE = 10;

    /**
     * Not checked against the constants, so any int can be stored.
     */
    private int type;
    private long startTime;
    private long endTime;

    public TimeFilterModel(int type, long startTime, long endTime) {
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Leaves startTime and endTime at 0.
     */
    public TimeFilterModel(int type) {
        this.type = type;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Starts from the filter_all label and replaces it only when a case matches. CUSTOM (6) and
     * any unknown code fall through and return the filter_all text; for example new
     * TimeFilterModel(6).getTitle() reads the same as the ALL label.
     */
    public String getTitle() {
        String title = AppUtils.getString2(StringIds.filter_all);
        switch (type) {
            case ALL:
                title = AppUtils.getString2(StringIds.filter_all);
                break;
            case DAY:
                title = AppUtils.getString2(StringIds.filter_day);
                break;
            case LAST:
                title = AppUtils.getString2(StringIds.filter_last);
                break;
            case WEEK:
                title = AppUtils.getString2(StringIds.filter_week);
                break;
            case MONTH:
                title = AppUtils.getString2(StringIds.filter_month);
                break;
            case LAST_DAY:
                title = AppUtils.getString2(StringIds.filter_last_day);
                break;
            case IS_PUBLISH:
                title = AppUtils.getString2(StringIds.filter_is_publish);
                break;
            case UN_PUBLISH:
                title = AppUtils.getString2(StringIds.filter_un_publish);
                break;
            case IN_PUBLISH:
                title = AppUtils.getString2(StringIds.filter_in_publish);
                break;
            case IGNORE:
                title = AppUtils.getString2(StringIds.filter_ignore);
                break;
        }
        return title;
    }

    public int getType() {
        return type;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Changes only the type; the stored times stay as they were.
     */
    public void setType(int type) {
        this.type = type;
    }
}
