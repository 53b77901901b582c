/*
 * Carries the class id that ClassBinder stores as the current class on click.
 */
package com.soldelix.bizteacher.ui.group.adapter.item;

public class ClassItem {
    private String classId;

    public ClassItem(String classId) {
        this.classId = classId;
    }

    public String getClassId() {
        return classId;
    }
}
