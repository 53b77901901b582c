/*
 * Holds the state of one publish row as a mutable bean: the group and person it belongs to, the
 * class and school it is filed under, media fields such as path, volume and the player flag, and
 * two photo lists. photos is the row's full set and select is the part chosen for publishing. Both
 * start as empty lists. isSelectAll compares only their sizes, so callers must keep select a
 * subset of photos with no duplicates.
 */
package com.soldelix.bizteacher.model;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the per-child publish list: a half-day batch (or a single video/poster) of one group's
 * photos, the subset selected for publishing and the comment typed for it.
 */
public class NewPublishItem {
    private int groupId;
    private int type;
    private int count;
    private long time;
    private boolean isClass;
    private boolean personSelect;
    private boolean hasPlayer;
    private float volume;
    private String classId;
    private String className;
    private String userId;
    private String schoolId;
    private String schoolName;
    private String name;
    private String path;
    private String avatar;
    private String date;
    private String content;
    private List<Long> dateList;
    /**
     * Starting with an empty list keeps getPhotos from returning null unless setPhotos is given
     * null. setPhotos replaces the list object with the one passed in.
     */
    private List<PhotoInfo> photos = new ArrayList<>();
    /**
     * Starting empty means a new row has nothing selected. getSelect returns this same list
     * object, so callers that add to it change the row directly.
     */
    private List<PhotoInfo> select = new ArrayList<>();

    public NewPublishItem() {
    }

    /**
     * True when every photo of the row is selected.
     */
    public boolean isSelectAll() {
        // Only sizes are compared. With 3 photos and 3 selected the result is true; with 3 and 2
        // it is false. An empty photos list gives false even when select is also empty, and a null
        // list from either setter throws NullPointerException here.
        return !photos.isEmpty() && select.size() == photos.size();
    }

    public String getAvatar() {
        return avatar;
    }

    public String getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public String getContent() {
        return content;
    }

    public int getCount() {
        return count;
    }

    public String getDate() {
        return date;
    }

    public List<Long> getDateList() {
        return dateList;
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

    public List<PhotoInfo> getPhotos() {
        return photos;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public List<PhotoInfo> getSelect() {
        return select;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isClass() {
        return isClass;
    }

    public boolean isHasPlayer() {
        return hasPlayer;
    }

    public boolean isPersonSelect() {
        return personSelect;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setClass(boolean isClass) {
        this.isClass = isClass;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The list is stored as given; getDateList returns null until this is called.
     */
    public void setDateList(List<Long> dateList) {
        this.dateList = dateList;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setHasPlayer(boolean hasPlayer) {
        this.hasPlayer = hasPlayer;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPersonSelect(boolean personSelect) {
        this.personSelect = personSelect;
    }

    public void setPhotos(List<PhotoInfo> photos) {
        this.photos = photos;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    /**
     * This replaces the selection list object. A list holding photos that are not in photos can
     * make isSelectAll true while the two sets differ.
     */
    public void setSelect(List<PhotoInfo> select) {
        this.select = select;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
