/*
 * Mutable holder for one user's name and id, three PhotoInfo lists (collective, horizontal single,
 * vertical single) and two int indexes. Nothing is computed or validated: the lists stay null
 * until their setters run, and the indexes start at 0.
 */
package com.soldelix.growalbum.model;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.List;

public class FillPhotoItem {

    private String userName;
    private String userId;
    /**
     * Neither index is checked here against the size of any list, so a value past the end of a
     * list is stored as given.
     */
    private int horizontalIndex;
    private int verticalIndex;

    /**
     * Getters return this same list reference, so a caller that mutates the returned list also
     * changes what this item holds.
     */
    private List<PhotoInfo> collectiveList;

    private List<PhotoInfo> horizontalSingleList;

    private List<PhotoInfo> verticalSingleList;

    public List<PhotoInfo> getCollectiveList() {
        return collectiveList;
    }

    public int getHorizontalIndex() {
        return horizontalIndex;
    }

    public List<PhotoInfo> getHorizontalSingleList() {
        return horizontalSingleList;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getVerticalIndex() {
        return verticalIndex;
    }

    public List<PhotoInfo> getVerticalSingleList() {
        return verticalSingleList;
    }

    public void setCollectiveList(List<PhotoInfo> collectiveList) {
        this.collectiveList = collectiveList;
    }

    public void setHorizontalIndex(int horizontalIndex) {
        this.horizontalIndex = horizontalIndex;
    }

    public void setHorizontalSingleList(List<PhotoInfo> horizontalSingleList) {
        this.horizontalSingleList = horizontalSingleList;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setVerticalIndex(int verticalIndex) {
        this.verticalIndex = verticalIndex;
    }

    public void setVerticalSingleList(List<PhotoInfo> verticalSingleList) {
        this.verticalSingleList = verticalSingleList;
    }
}
