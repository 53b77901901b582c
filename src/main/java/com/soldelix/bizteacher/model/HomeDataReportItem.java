package com.soldelix.bizteacher.model;

/**
 * One report card of the home screen: its type (0 pending uploads, 1 parents not invited,
 * 2 children not published this week, 3 albums unfinished, 4 no count) and the count it shows.
 */
public class HomeDataReportItem {

    private final int type;
    private int count;

    public HomeDataReportItem(int type, int count) {
        this.type = type;
        this.count = count;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
