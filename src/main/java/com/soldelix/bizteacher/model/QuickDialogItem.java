package com.soldelix.bizteacher.model;

/**
 * One row of the quick-publish dialog: a name and its date text.
 */
public class QuickDialogItem {
    private String name;
    private String date;

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }
}
