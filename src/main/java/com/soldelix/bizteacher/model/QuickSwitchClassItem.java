package com.soldelix.bizteacher.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * One row of a class/student picker. type is the row kind (0 class, 1 student, 2 school) and is
 * also the view type of the multi-item adapters.
 */
public class QuickSwitchClassItem implements MultiItemEntity {

    private int type;
    private String name;
    private String classId;
    private String schoolId;
    private String schoolName;

    @Override
    public int getItemType() {
        return type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }
}
