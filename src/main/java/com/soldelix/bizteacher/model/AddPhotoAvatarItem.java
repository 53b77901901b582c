/*
 * Mutable entry for one photo group, holding its group id, path, type code and two counts.
 * Equality and hashing use only the group id, while the natural ordering uses the counts.
 */
package com.soldelix.bizteacher.model;

import java.util.Objects;

public class AddPhotoAvatarItem implements Comparable<AddPhotoAvatarItem> {

    /**
     * The type field is a plain int, and nothing in this class limits it to these two values.
     */
    public static final int TYPE_GALLERY = 0;
    public static final int TYPE_NOT_NAME = 1;

    private int count;
    private int groupId;
    private String path;
    private int type;
    private int newCount;

    public int getCount() {
        return count;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getNewCount() {
        return newCount;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AddPhotoAvatarItem that = (AddPhotoAvatarItem) o;
        // Only groupId is compared, so items with the same group but different paths or counts are
        // equal; hashCode hashes that same field to stay consistent.
        return groupId == that.groupId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId);
    }

    // Items with new photos come first, ordered by new count descending; the rest by count descending
    @Override
    public int compareTo(AddPhotoAvatarItem o) {
        if (newCount > 0) {
            if (o.getNewCount() > 0) {
                // The arguments are swapped to give descending order: newCount 5 against 3 returns
                // a negative value, so 5 sorts first.
                return Integer.compare(o.getNewCount(), newCount);
            }
            return -1;
        } else {
            if (o.getNewCount() > 0) {
                return 1;
            }
            // Reached only when neither item has new photos: count 10 against 4 puts 10 first, and
            // equal counts return 0.
            return Integer.compare(o.getCount(), count);
        }
    }
}
