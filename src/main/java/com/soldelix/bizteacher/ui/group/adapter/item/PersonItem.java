package com.soldelix.bizteacher.ui.group.adapter.item;

import app.fentevia.GroupMember;

/**
 * Group member with added display fields. studentCount and photoCount have getters but no setters
 * in this class.
 */
public class PersonItem extends GroupMember {
    private String name;
    private int studentCount;
    private int photoCount;
    private boolean selected;
    private String remark;
    private boolean named;
    private float quality;

    public String getRemark() {
        return remark;
    }

    public String getName() {
        return name;
    }

    public int getStudentCount() {
        return studentCount;
    }


    public int getPhotoCount() {
        return photoCount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNamed() {
        return named;
    }

    public void setNamed(boolean named) {
        this.named = named;
    }

    public float getQuality() {
        return quality;
    }

    public void setQuality(float quality) {
        this.quality = quality;
    }

    /** A group of type 1 stands for a whole class (it is keyed by class id), not for one child. */
    public boolean isClass() {
        // Named groups (a class, or a child with a user id) are listed under their class; the
        // unnamed ones go to the avatar row (GroupPresenter.buildGroupItems).
        return named;
    }

    /** Gallery key of the group: the bound child's id; empty while the group is not bound. */
    public String getTitle() {
        return getUserId();
    }

    /** The name shown when the group has no bound child id. */
    public String getDefaultTitle() {
        return name;
    }

    /** Gallery albums key their entries by this number: the group id, 0 for ungrouped photos. */
    public int getCount() {
        return getGroupId();
    }

    public String getDisplayName() {
        return name;
    }
}
