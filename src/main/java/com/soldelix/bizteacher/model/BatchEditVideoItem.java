/*
 * Holds the data for one batch edit of videos: text fields, a timestamp, the list of video
 * entries, the chosen name entries and the class and child ids. It is a mutable bean filled
 * through setters, and each setter stores the list reference it is given, so the caller and this
 * object share the same lists. Two instances are equal exactly when their time values match, and
 * hashCode hashes the same field.
 */
package com.soldelix.bizteacher.model;

import java.util.List;
import java.util.Objects;

public class BatchEditVideoItem {

    private String title;
    private String desc;
    private String content;
    private long time;
    private List<BatchVideoItem> list;
    private String selectClass;
    private List<BatchNameItem> nameItems;
    /**
     * Read through isClass() and written through setClass(), so the accessor names differ from the
     * field name.
     */
    private boolean isClass;
    private String classId;
    private List<String> childId;

    /**
     * Compares only time and ignores the title, the lists and the ids, so two edits with the same
     * time collide as map keys or set members.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BatchEditVideoItem that = (BatchEditVideoItem) o;
        return time == that.time;
    }

    public List<String> getChildId() {
        return childId;
    }

    public String getClassId() {
        return classId;
    }

    public String getContent() {
        return content;
    }

    public String getDesc() {
        return desc;
    }

    public List<BatchVideoItem> getList() {
        return list;
    }

    public List<BatchNameItem> getNameItems() {
        return nameItems;
    }

    public String getSelectClass() {
        return selectClass;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Hashes time alone to stay in step with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(time);
    }

    public boolean isClass() {
        return isClass;
    }

    public void setChildId(List<String> childId) {
        this.childId = childId;
    }

    public void setClass(boolean aClass) {
        isClass = aClass;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setList(List<BatchVideoItem> list) {
        this.list = list;
    }

    public void setNameItems(List<BatchNameItem> nameItems) {
        this.nameItems = nameItems;
    }

    public void setSelectClass(String selectClass) {
        this.selectClass = selectClass;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
