/*
 * Models one selectable name entry, either a single child or a class group, with a sort key for
 * alphabetical lists and a list of photo strings. Identity rests on childId: equals and hashCode
 * both use it, so list searches and set lookups match entries by child regardless of name or
 * selection. compareTo puts class groups before children, then puts entries whose firstLetter is
 * "#" after the rest, then sorts by pinyin ignoring case. The public selected flag is a bare field
 * with no accessor.
 */
package com.soldelix.bizteacher.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BatchNameItem implements Comparable<BatchNameItem> {

    private String childId;
    private String nickName;
    private String avatartUrl;
    private boolean noChildren;
    private boolean isClassGroup;
    private String pinyin;
    private String firstLetter;
    private boolean isOtherGroup;
    /**
     * Newest strings sit at index 0 because addPhotoUrl inserts at the front.
     */
    private List<String> photoUrls = new ArrayList<>();
    private List<String> historyUrls = new ArrayList<>();

    public boolean selected = false;

    /**
     * Delegates to addPhotoUrl, so the string lands in photoUrls; historyUrls is not touched here.
     */
    public void addHistoryUrl(String md5) {
        addPhotoUrl(md5);
    }

    public void addPhotoUrl(String md5) {
        // Skips null, empty and already present strings, so the list holds no duplicates, and puts
        // each new string at the front.
        if (!TextUtils.isEmpty(md5) && !photoUrls.contains(md5)) {
            photoUrls.add(0, md5);
        }
    }

    public void clearPhotoUrls() {
        photoUrls.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BatchNameItem nameItem = (BatchNameItem) o;
        return Objects.equals(childId, nameItem.childId);
    }

    public String getAvatartUrl() {
        return avatartUrl;
    }

    public String getChildId() {
        return childId;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public List<String> getHistoryUrls() {
        return historyUrls;
    }

    public String getNickName() {
        return nickName;
    }

    public List<String> getPhotoUrls() {
        return photoUrls;
    }

    public String getPinyin() {
        return pinyin;
    }

    @Override
    public int hashCode() {
        return Objects.hash(childId);
    }

    public boolean isClass() {
        return isClassGroup;
    }

    public boolean isNoChildren() {
        return noChildren;
    }

    public boolean isOtherGroup() {
        return isOtherGroup;
    }

    /**
     * Delegates to removePhotoUrl, so only photoUrls changes.
     */
    public void removeHistoryUrl(String md5) {
        removePhotoUrl(md5);
    }

    public void removePhotoUrl(String md5) {
        // List.remove(Object) drops the first equal element and does nothing if the string is
        // absent.
        photoUrls.remove(md5);
    }

    public void setAvatartUrl(String avatartUrl) {
        this.avatartUrl = avatartUrl;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    /**
     * Replaces the list reference with the caller's list as is.
     */
    public void setHistoryUrls(List<String> historyUrls) {
        this.historyUrls = historyUrls;
    }

    public void setIsClassGroup(boolean class1) {
        isClassGroup = class1;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setNoChildren(boolean noChildren) {
        this.noChildren = noChildren;
    }

    public void setOtherGroup(boolean otherGroup) {
        isOtherGroup = otherGroup;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    /**
     * Example: a class group against a child returns -1, so the group comes first; two class
     * groups return 0 without looking at names; a child with "#" against one with "B" returns 1,
     * so "#" goes last; "chen" against "Li" compares pinyin ignoring case and is negative. pinyin
     * must be set on child entries before sorting, since it is dereferenced on the last line.
     */
    @Override
    public int compareTo(BatchNameItem self) {
        if (isClass()) {
            return self.isClass() ? 0 : -1;
        } else if (self.isClass()) {
            return 1;
        }
        if ("#".equals(firstLetter) && !"#".equals(self.getFirstLetter())) {
            return 1;
        }
        if (!"#".equals(firstLetter) && "#".equals(self.getFirstLetter())) {
            return -1;
        }
        return pinyin.compareToIgnoreCase(self.getPinyin());
    }
}
