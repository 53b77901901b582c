/*
 * Holds one album entry (name, ids, type, group id, path, a class flag and an attached photo) and
 * defines its display order. compareTo orders cloud-album pairs (type 1 on both sides) by name
 * alone. For other entries it puts class entries ahead of other grouped entries, then orders by
 * groupId when only one side, or neither side, has a positive groupId. getSortTitle supplies the
 * name that PinyinUtils compares.
 */
package com.soldelix.bizgroup.model;

import android.text.TextUtils;

import com.soldelix.bizgroup.storage.PhotoInfo;

import com.soldelix.tonot.common.model.BaseSortItem;
import com.soldelix.tonot.uibase.tools.PinyinUtils;

public class CheckAlbumItem extends BaseSortItem implements Comparable<CheckAlbumItem>{
    /**
     * Type value that compareTo treats as a cloud album. Both sides must carry it for the
     * name-only cloud ordering to apply; otherwise the groupId rules below decide.
     */
    public static int CLOUD_ALBUM = 1;

    private String name;
    private String classId;
    private String userId;
    private int type;
    private int groupId;
    private String path;
    private boolean isClass;
    private PhotoInfo photoInfo;;

    public String getClassId() {
        return classId;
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

    public PhotoInfo getPhotoInfo() {
        return photoInfo;
    }

    @Override
    public String getSortTitle() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isClass() {
        return isClass;
    }

    public void setClass(boolean aClass) {
        isClass = aClass;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPhotoInfo(PhotoInfo photoInfo) {
        this.photoInfo = photoInfo;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int compareTo(CheckAlbumItem checkAlbumItem) {
        // Within cloud albums, named entries come before unnamed ones, and named pairs compare by
        // the pinyin of their names. Unnamed pairs fall back to descending groupId: ids 3 and 7
        // give Integer.compare(7, 3) = 1, so the entry with 7 comes first.
        if (getType() == CLOUD_ALBUM && checkAlbumItem.getType() == CLOUD_ALBUM) {
            if (TextUtils.isEmpty(getName())) {
                if (TextUtils.isEmpty(checkAlbumItem.getName())) {
                    return Integer.compare(checkAlbumItem.getGroupId(), groupId);
                } else {
                    return 1;
                }
            } else {
                if (TextUtils.isEmpty(checkAlbumItem.getName())) {
                    return -1;
                } else {
                    return PinyinUtils.compareBySortTitle(this, checkAlbumItem);
                }
            }
        }
        // With both groupIds positive, a class entry sorts before a non-class entry in either
        // direction (the -1 here, the 1 below). Within each kind the named-before-unnamed and
        // pinyin rules apply as for cloud albums.
        if (groupId > 0 && checkAlbumItem.getGroupId() > 0) {
            // 判断两者是否为班级
            if (isClass) {
                if (checkAlbumItem.isClass()) {
                    if (!TextUtils.isEmpty(name)) {
                        if (!TextUtils.isEmpty(checkAlbumItem.getName())) {
                            return PinyinUtils.compareBySortTitle(this, checkAlbumItem);
                        } else {
                            return -1;
                        }
                    } else if (TextUtils.isEmpty(checkAlbumItem.getName())) {
                        return Integer.compare(checkAlbumItem.getGroupId(), groupId);
                    } else {
                        return 1;
                    }
                } else {
                    return -1;
                }
            }
            if (checkAlbumItem.isClass()) {
                return 1;
            }
            if (TextUtils.isEmpty(getName())) {
                if (TextUtils.isEmpty(checkAlbumItem.getName())) {
                    return Integer.compare(checkAlbumItem.getGroupId(), groupId);
                } else {
                    return 1;
                }
            } else {
                if (TextUtils.isEmpty(checkAlbumItem.getName())) {
                    return -1;
                } else {
                    return PinyinUtils.compareBySortTitle(this, checkAlbumItem);
                }
            }
        } else if (groupId > 0 || checkAlbumItem.getGroupId() > 0) {
            return Integer.compare(checkAlbumItem.getGroupId(), groupId);
        }
        // Neither groupId is positive, so the order is plain ascending groupId, the opposite
        // direction from the branches above.
        return Integer.compare(groupId, checkAlbumItem.getGroupId());
    }
}
