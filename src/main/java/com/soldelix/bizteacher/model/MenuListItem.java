package com.soldelix.bizteacher.model;

/**
 * One menu row: its title and, as id, the drawable resource of its icon.
 */
public class MenuListItem {

    private final String name;
    private final int id;

    public MenuListItem(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
