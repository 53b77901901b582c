/*
 * Abstract source for the class-switch tree. It holds the class id to highlight, loads the school
 * root nodes and their child entities, and stores the chosen id.
 */
package com.soldelix.bizteacher.ui.switchclass;

import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import io.reactivex.Observable;

import me.texy.treeview.TreeNode;

import java.util.List;

public abstract class ClassSource {

    private String classId;

    String getClassId() {
        return classId;
    }

    void setClassId(String classId) {
        this.classId = classId;
    }

    abstract Observable<List<TreeNode>> loadRoots();

    abstract Observable<List<EntityInfo>> loadChildren(SwitchClassActivity.SchoolItem item);

    abstract void persistClassId(String classId);
}
