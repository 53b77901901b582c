/*
 * Carries a notice's title, body content, school id, linked entities and chosen photo features as
 * a plain holder with getters and setters. @Keep keeps the class and its members, with their
 * names, through code shrinking. isNUll reports whether none of the content fields has been set.
 */
package com.soldelix.bizteacher.model;

import androidx.annotation.Keep;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import java.util.List;

@Keep
public class NoticeInfo {

    private String schoolId;
    private List<EntityInfo> entityInfos;
    private List<PhotoFeatureItem> photoFeatureItems;
    private String content;// 正文内容
    private String title;//标题

    public String getContent() {
        return content;
    }

    public List<EntityInfo> getEntityInfos() {
        return entityInfos;
    }

    public List<PhotoFeatureItem> getPhotoFeatureItems() {
        return photoFeatureItems;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Checks only for null, not for empty: a title of "" or an empty list counts as set and gives
     * false. schoolId is not examined, so an item with only a school id still reports true.
     */
    public boolean isNUll(){
        if(title == null&&content == null&& entityInfos == null&& photoFeatureItems == null) {
            return true;
        }
        return false;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEntityInfos(List<EntityInfo> entityInfos) {
        this.entityInfos = entityInfos;
    }

    public void setPhotoFeatureItems(List<PhotoFeatureItem> photoFeatureItems) {
        this.photoFeatureItems = photoFeatureItems;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
