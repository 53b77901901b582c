/*
 * Immutable pair of strings, first and second, set in the constructor and only read afterwards.
 */
package com.soldelix.bizteacher.ui.group.adapter.item;

public class AddStudentItem {
    private String first;
    private String second;

    public AddStudentItem(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
