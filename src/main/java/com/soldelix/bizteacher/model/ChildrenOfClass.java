/*
 * Pairs a class entity with the list of its children and a public namedChildCount that nothing
 * here writes. getChildCount gives 0 when CollectionUtils reports the list empty, and the class id
 * and name getters give an empty string when clazz is null.
 */
package com.soldelix.bizteacher.model;

import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;

import java.util.List;

public class ChildrenOfClass {

    public EntityInfo clazz;
    public List<EntityInfo> children;
    public int namedChildCount;

    public ChildrenOfClass(EntityInfo clazz, List<EntityInfo> children) {
        this.clazz = clazz;
        this.children = children;
    }

    public int getChildCount() {
        return CollectionUtils.isEmpty(children) ? 0 : children.size();
    }

    public String getClassId() {
        return clazz != null ? clazz.getUid() : "";
    }

    public String getClassName() {
        return clazz != null ? clazz.getNickname() : "";
    }
}
