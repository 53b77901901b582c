package com.soldelix.bizteacher.model;

/**
 * One class tab of the edit-detail screen, shown by its name.
 */
public class EditDetailClassItem {
    private String name;

    public String getName() {
        return name;
    }
}
