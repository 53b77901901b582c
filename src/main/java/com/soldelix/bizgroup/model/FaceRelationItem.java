/*
 * Represents one row in a face-to-person relation list: either a class entry or a person entry
 * whose avatar is a bitmap or a path. getItemType hands the type field to the multi-type list
 * adapter so each row can pick its layout. compareTo puts class entries ahead of people and orders
 * each group by the pinyin sort title taken from the name.
 */
package com.soldelix.bizgroup.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.tonot.common.model.BaseSortItem;
import com.soldelix.tonot.uibase.tools.PinyinUtils;

/**
 * 人脸与人物关系Item，包含：
 * Title以及class id和名
 */
public class FaceRelationItem extends BaseSortItem implements MultiItemEntity, Comparable<FaceRelationItem> {
    //info
    private GroupRelationInfo info;
    //头像-图片形式
    private Bitmap bitmap;
    //头像-地址形式
    private String path;

    private int index;

    //人名
    private String name;
    //class id
    private String classId;
    //class name
    private String className;
    //类型
    private int type;

    private int status;
    //分组用编号
    private int groupId;
    //是否是班级
    private boolean isClass;

    /**
     * Returns the same value as getType, so changing type with setType also changes the layout the
     * adapter picks.
     */
    @Override
    public int getItemType() {
        return getType();
    }

    @Override
    public int compareTo(FaceRelationItem o) {
        // Class entries always come first: comparing a class with a person gives -1, and a person
        // with a class gives 1. Two entries of the same kind fall back to PinyinUtils on their
        // sort titles. The argument must not be null, since o.isClass() is called on it.
        if(isClass){
            if(o.isClass()){
                return PinyinUtils.compareBySortTitle(this,o);
            }
            return -1;
        }
        if(o.isClass()){
            return 1;
        }
        return PinyinUtils.compareBySortTitle(this,o);
    }

    /**
     * groupId is copied from info only when info is non-null; otherwise it stays 0.
     */
    public FaceRelationItem(GroupRelationInfo info, Bitmap bitmap, int type) {
        this.info = info;
        if (info != null){
            this.groupId = info.getGroupId();
        }
        this.bitmap = bitmap;
        this.type = type;
    }

    /**
     * This path-based constructor sets no info or bitmap, so getInfo and getBitmap return null for
     * items built with it.
     */
    public FaceRelationItem(int type, String path, int groupId) {
        this.type = type;
        this.path = path;
        this.groupId = groupId;
    }

    public FaceRelationItem() {

    }

    public GroupRelationInfo getInfo() {
        return info;
    }

    public int getStatus() {
        return status;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getType() {
        return type;
    }

    public void setInfo(GroupRelationInfo info) {
        this.info = info;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public boolean isClass() {
        return isClass;
    }

    public void setClass(boolean aClass) {
        isClass = aClass;
    }

    @Override
    public String getSortTitle() {
        return TextUtils.isEmpty(name) ? "" : name;
    }
}
