/*
 * Pairs one photo with one detected face and the relation record it came from, and collects child
 * ids together with their creation times. copyFromGroupRelationInfo loads the relation values,
 * while addChildId and removeChildId keep the child list and the time map in step. Equality and
 * hashing rest on the photo info and the relation id. A parcel carries only the photo info, face
 * info, publish type, relation id, retain and face area, so every other value is back at its
 * default in a rebuilt item.
 */
package com.soldelix.bizgroup.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.sensetime.faceapi.model.FaceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@Keep
public class PhotoFeatureItem implements Parcelable {
    private PhotoInfo mPhotoInfo;
    private FaceInfo faceInfo;
    private double faceArea;
    private int publishType;

    private long relationId;

    private int faceIndex;

    private int groupedCount;//对应人脸分组中数量

    /**
     * Holds a time only for child ids that were added with a positive time, so an id can be in
     * childIds without an entry here.
     */
    private Map<String ,Long> createTimeMap = new HashMap<>();

    /**
     * getGroupIds returns this set itself, and setGroupIds replaces it with the caller's set.
     * Changes made through either reference therefore show up in this item.
     */
    private Set<Integer> groupIds = new HashSet<>(); //对应的分组id

    private long cancelTime;

    private int retain;

    public boolean selected; //是否已选中

    public PhotoFeatureItem() {
    }

    public void copyFromGroupRelationInfo(GroupRelationInfo info) {
        // A null info leaves the item unchanged. Otherwise six relation values are copied, and the
        // photo info, child ids and group ids are left alone.
        if (info == null) {
            return;
        }
        setRelationId(info.getId());
        setFaceIndex(info.getFaceIndex());
        setFaceInfo(info.getFaceInfo());
        setRetain(info.getRetain());
        setPublishType(info.getPublishType());
        setFaceArea(info.getFaceArea());
    }

    /**
     * addChildId keeps this list free of duplicates and in insertion order. Because contains scans
     * the list, each add takes time linear in its size.
     */
    private List<String> childIds = new ArrayList<>();
    public long getTime() {
        // Returns 0 when no photo info is set.
        return getPhotoInfo() == null ? 0 : getPhotoInfo().getTime();
    }

    public PhotoInfo getPhotoInfo() {
        return mPhotoInfo;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal items always produce the
        // same hash.
        return Objects.hash(mPhotoInfo, relationId);
    }

    public int getRetain() {
        return retain;
    }

    public void setRetain(int retain) {
        this.retain = retain;
    }

    public int getPublishType() {
        return publishType;
    }

    public void setPublishType(int publishType) {
        this.publishType = publishType;
    }

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    public void setFaceInfo(FaceInfo faceInfo) {
        this.faceInfo = faceInfo;
    }

    public void setPhotoInfo(PhotoInfo photoInfo) {
        mPhotoInfo = photoInfo;
    }

    public long getRelationId() {
        return relationId;
    }

    public void setRelationId(long relationId) {
        this.relationId = relationId;
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    /**
     * Returns the live list. Adding or removing through it bypasses createTimeMap, so the list and
     * the map can drift apart.
     */
    public List<String> getChildIds() {
        return childIds;
    }

    public void addChildId(String id, long time) {
        // A repeated id is ignored entirely. For example, addChildId("a", 0) adds a without a
        // time, and a later addChildId("a", 5) records nothing, so the time 5 is never stored.
        if(!childIds.contains(id)){
            childIds.add(id);
            if(time > 0){
                createTimeMap.put(id, time);
            }
        }
    }

    public void removeChildId(String id) {
        // Removing an id that is absent changes neither the list nor the map.
        childIds.remove(id);
        createTimeMap.remove(id);
    }

    public int getGroupedCount() {
        return groupedCount;
    }

    public void setGroupedCount(int groupedCount) {
        this.groupedCount = groupedCount;
    }

    public long getCancelTime() {
        return cancelTime;
    }

    public void setCancelTime(long cancelTime) {
        this.cancelTime = cancelTime;
    }

    public Set<Integer> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(Set<Integer> groupIds) {
        this.groupIds = groupIds;
    }

    public Map<String, Long> getCreateTimeMap() {
        return createTimeMap;
    }

    public double getFaceArea() {
        return faceArea;
    }

    public void setFaceArea(double faceArea) {
        this.faceArea = faceArea;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PhotoFeatureItem that = (PhotoFeatureItem) o;
        // Face index, face info, child ids, group ids and the selected flag play no part here. Two
        // items for the same photo and relation id are therefore equal even if those values
        // differ.
        return relationId == that.relationId && Objects.equals(mPhotoInfo, that.mPhotoInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. faceIndex,
        // groupedCount, cancelTime, selected, childIds, groupIds and createTimeMap are not
        // written. A rebuilt item still gets empty collections, because field initializers also
        // run in that constructor.
        dest.writeParcelable(this.mPhotoInfo, flags);
        dest.writeParcelable(this.faceInfo, flags);
        dest.writeInt(this.publishType);
        dest.writeLong(this.relationId);
        dest.writeInt(this.retain);
        dest.writeDouble(this.faceArea);
    }

    protected PhotoFeatureItem(Parcel in) {
        // The class loaders let readParcelable find the PhotoInfo and FaceInfo classes when it
        // rebuilds those objects.
        this.mPhotoInfo = in.readParcelable(PhotoInfo.class.getClassLoader());
        this.faceInfo = in.readParcelable(FaceInfo.class.getClassLoader());
        this.publishType = in.readInt();
        this.relationId = in.readLong();
        this.retain = in.readInt();
        this.faceArea = in.readDouble();
    }

    public static final Creator<PhotoFeatureItem> CREATOR = new Creator<PhotoFeatureItem>() {
        @Override
        public PhotoFeatureItem createFromParcel(Parcel source) {
            return new PhotoFeatureItem(source);
        }

        @Override
        public PhotoFeatureItem[] newArray(int size) {
            return new PhotoFeatureItem[size];
        }
    };
}
