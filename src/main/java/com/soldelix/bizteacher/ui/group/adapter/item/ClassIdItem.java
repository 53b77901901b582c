package com.soldelix.bizteacher.ui.group.adapter.item;

/**
 * Row closing one class section of the group list; carries the class id of that section.
 */
public class ClassIdItem {

    private final String classId;

    public ClassIdItem(String classId) {
        this.classId = classId;
    }

    public String getClassId() {
        return classId;
    }
}
