/*
 * Notification payload naming a command and a list of typed ids, each id paired with its type
 * string. @Keep stops code shrinking from removing or renaming the class and its fields. This
 * matters because ids and the Item fields have no setters, so the field names must survive for
 * them to be filled.
 */
package com.soldelix.tonot.common.model;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class PostNotifyItem {
    public static final String TYPE_CLASS = "classId";
    public static final String TYPE_SCHOOL = "schoolId";
    public static final String TYPE_TEACHER = "teacherId";
    public static final String TYPE_USER = "classId";
    /**
     * Command values that setCommand stores and getCommand returns.
     */
    public static final String CMD_INSERT = "insert";
    public static final String CMD_DELETE = "delete";
    public static final String CMD_UPDATE = "update";
    private String command;
    private int isUpdateDB;
    private List<Item> ids;

    public String getCommand() {
        return command;
    }

    public List<Item> getIds() {
        return ids;
    }

    public boolean isUpdateDB() {
        // Only the stored value 1 counts as true; 0, 2 or -1 all yield false.
        return isUpdateDB == 1;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public static class Item {
        private String id;
        private String type;
        public String getId() {
            return id;
        }
        public String getType() {
            return type;
        }
    }
}
