/*
 * A sortable avatar entry for quick publishing, with group id, count, name, type and a from value.
 * equals and hashCode use groupId alone. compareTo picks one of two orderings from this item's
 * from value. When it is positive, entries with non-positive group ids are handled first, then
 * type 1 entries, then named entries before unnamed ones. Otherwise only type and count matter.
 */
package com.soldelix.bizteacher.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Objects;

public class QuickPublishAvatarItem implements Comparable<QuickPublishAvatarItem>{

    private String className;
    private String classId;
    private String userId;
    private String path;
    private int groupId;
    private int count;
    private String name;
    private int type;
    private int from;

    public QuickPublishAvatarItem() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Only groupId decides equality; name, count and type are ignored.
        QuickPublishAvatarItem that = (QuickPublishAvatarItem) o;
        return groupId == that.groupId;
    }

    public String getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public int getCount() {
        return count;
    }

    public int getFrom() {
        return from;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId);
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Only the receiver's from is read, so the branch depends on which item compareTo is called
     * on.
     */
    @Override
    public int compareTo(@NonNull QuickPublishAvatarItem another) {
        if (from > 0) {
            // If either group id is zero or negative, the order is groupId descending. This 0
            // against another 12 gives Integer.compare(12, 0) = 1, so the 0 entry goes after.
            if (groupId <= 0 || another.getGroupId() <= 0) {
                return Integer.compare(another.getGroupId(), groupId);
            }
            // Type 1 entries come before all others. Between two type 1 entries, count descends: 8
            // against 3 gives Integer.compare(3, 8) = -1, so 8 leads.
            if (type == 1) {
                if (another.getType() == 1) {
                    return Integer.compare(another.getCount(), count);
                } else {
                    return -1;
                }
            } else {
                if (another.getType() == 1) {
                    return 1;
                } else {
                    // An empty name sorts after a named one. When both are empty or both are
                    // named, count descending decides, and the names themselves are never
                    // compared.
                    if (TextUtils.isEmpty(name)) {
                        if (TextUtils.isEmpty(another.name)) {
                            return Integer.compare(another.getCount(), count);
                        }
                        return 1;
                    } else {
                        if (TextUtils.isEmpty(another.name)) {
                            return -1;
                        } else {
                            return Integer.compare(another.getCount(), count);
                        }
                    }
                }
            }
        } else {
            // With from zero or negative, groupId and name play no part: type 1 entries lead, and
            // count descending orders the rest.
            if (type == 1) {
                if (another.getType() == 1) {
                    return Integer.compare(another.getCount(), count);
                } else {
                    return -1;
                }
            } else {
                if (another.getType() == 1) {
                    return 1;
                } else {
                    return Integer.compare(another.getCount(), count);
                }
            }
        }
    }
}
