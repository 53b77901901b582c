/*
 * Serializable pair of a display name and a path name with an optional avatar, kept from shrinking
 * by @Keep. It sorts by pathName, not by name, through getSortTitle.
 */
package com.soldelix.bizgroup.model;

import androidx.annotation.Keep;

import com.soldelix.tonot.common.model.BaseSortItem;

import java.io.Serializable;

@Keep
public class ChoosePathItem extends BaseSortItem implements Serializable {

    private String name;
    private String pathName;
    private String avatar;

    public ChoosePathItem(String name, String pathName, String avatar) {
        this.name = name;
        this.pathName = pathName;
        this.avatar = avatar;
    }

    /**
     * Leaves avatar null; callers that show an avatar need the three-argument constructor or
     * setAvatar.
     */
    public ChoosePathItem(String name, String pathName) {
        this.name = name;
        this.pathName = pathName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public String getPathName() {
        return pathName;
    }

    /**
     * Sorting keys off pathName, so calling setPathName after a list is sorted leaves that list
     * out of order.
     */
    @Override
    public String getSortTitle() {
        return pathName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }
}
