/*
 * One gallery photo or video, with file facts (path, size, time, dimensions), an optional
 * PhotoInfo record, UI flags and extra data. PhotoInfo arrives through bindPhotoInfo,
 * attachPhotoInfo or fillFromPhotoInfo. The private valid flag marks an item whose lookup returned
 * nothing, and the pending, availability and sync checks are derived from valid and photoInfo.
 * bindPhotoInfo also advances a GalleryState, so album counters move with each result. isSameFile
 * and isSameAs compare two items, first by file identity and then by the flags they display.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import android.text.TextUtils;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.libgroup.model.FaceGroupItem;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.winom.olog.Log;
import java.util.HashSet;
import java.util.Set;

public class GalleryPhotoItem implements Cloneable {

    public long timeMillis;
    public boolean video; // 是否视频
    public int groupCount;
    /**
     * Cleared only when bindPhotoInfo receives null. It is set back to true when bindPhotoInfo or
     * attachPhotoInfo stores a non-null record.
     */
    private boolean valid = true; // 是否为有效数据
    public PhotoInfo photoInfo; // 图片详细信息

    public String path;
    public long size;
    public long durationMillis;

    public boolean selected;
    public boolean failed;
    public boolean loading;
    public boolean recognized;
    /**
     * Rewritten on every call to getDisplayName or getName, so it holds only the last name
     * returned.
     */
    private String cachedName;
    public String originPath;
    public int width;
    public int height;
    public boolean hidden = false;
    public boolean locked = false;
    public boolean favorite;
    private boolean customName;
    public int pageIndex;
    private Set<Integer> groupSets;
    public int retryCount = 0;
    public float score = 0;
    public int sortKey;
    public ExtraData extraData; // 照片信息
    public int requestCode; // which picture-making request the item came in with (PictureMaker)
    // Display flags read by PhotoBinder: stable-id key, 0 = crop to fill, album and star badges.
    public String uniqueKey;
    public int displayMode;
    public boolean inAlbum;
    public boolean highlight;
    private boolean star;

    public boolean isStar() {
        return star;
    }

    public String getDisplayName() {
        // Starts from path and switches to extraData.name only when no custom name is set and
        // extra data exists. Unlike getName, a null or empty extra name is returned as is.
        cachedName = path;
        if (!customName && extraData != null) {
            cachedName = extraData.name;
        }

        return cachedName;
    }

    public int getFaceCount() {
        return photoInfo == null ? 0 : photoInfo.getFaceCount();
    }

    public Set<Integer> getGroupSets() {
        return groupSets;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies shallowly, so groupSets gets a fresh HashSet and edits to one copy's
        // groups do not reach the other. extraData is then replaced by its clone, and photoInfo by
        // a new PhotoInfo built from the original.
        GalleryPhotoItem photoItem = (GalleryPhotoItem) super.clone();
        photoItem.groupSets = new HashSet<>();
        if (groupSets != null) {
            photoItem.groupSets.addAll(groupSets);
        }
        // If cloning extraData throws, the error is logged and the copy keeps the extraData and
        // photoInfo references from the shallow copy.
        try {
            photoItem.extraData = extraData != null ? (ExtraData) extraData.clone() : null;
            photoItem.photoInfo = photoItem.photoInfo != null ? new PhotoInfo(photoItem.photoInfo) : null;
        } catch (CloneNotSupportedException e) {
            Log.exception("GalleryPhotoItem", e.getMessage(), e);
        }
        return photoItem;
    }

    public String getName() {
        cachedName = path;
        if (extraData != null && !TextUtils.isEmpty(extraData.name)) {
            cachedName = extraData.name;
        }
        return cachedName;
    }

    /**
     * Preference order is the PhotoInfo thumbnail, then the local path, then the URL, then the
     * origin URL. The method returns null when none of these exists.
     */
    public Object getThumbnail() {
        if (photoInfo != null && photoInfo.getThumb() != null) {
            // 如果有缩略图使用缩略图
            return photoInfo.getThumb();
        } else if (!TextUtils.isEmpty(path)) {
            // 否则, 尝试使用文件路径
            return path;
        } else if (photoInfo != null) {
            if (photoInfo.getUrl() != null) {
                return photoInfo.getUrl();
            } else if (photoInfo.getOriginUrl() != null) {
                return photoInfo.getOriginUrl();
            }
        }
        return null;
    }

    public boolean isSynced() {
        // Synced means a PhotoInfo exists and its state is not 0.
        return photoInfo != null && photoInfo.getState() != 0;
    }

    public boolean isInvalid() {
        return !valid;
    }

    /**
     * An item is available only if it is valid, passes the lock and hide checks, has a positive
     * size and has some thumbnail; a video also needs a positive duration. For example, a locked
     * item without PhotoInfo is never available.
     */
    public boolean isAvailable() {
        if (!valid) {
            return false;
        }
        if ((locked && photoInfo == null)
                || (hidden && TextUtils.isEmpty(path))
                || (locked && hidden)) {
            return false;
        }
        if (video) {
            return size > 0 && getThumbnail() != null && durationMillis > 0;
        } else {
            return size > 0 && getThumbnail() != null;
        }
    }

    /**
     * isSameFile runs first and requires both items to be available, which implies non-null
     * thumbnails. That is what lets the final equals call run on a non-null value.
     */
    public boolean isSameAs(GalleryPhotoItem other) {
        return isSameFile(other)
                && selected == other.selected
                && isSynced() == other.isSynced()
                && hasPhotoInfo() == other.hasPhotoInfo()
                && getFaceCount() == other.getFaceCount()
                && loading == other.loading
                && failed == other.failed
                && getThumbnail().equals(other.getThumbnail());
    }

    public boolean hasCustomName() {
        return customName;
    }

    public boolean hasPhotoInfo() {
        // An invalid item also counts as having info, so an item whose lookup came back empty is
        // treated as resolved.
        return photoInfo != null || !valid;
    }

    public boolean isSameFile(GalleryPhotoItem other) {
        // Same file means equal paths, both items available, and either both lacking PhotoInfo or
        // both having one with equal MD5 values.
        return TextUtils.equals(path, other.path)
                && isAvailable()
                && other.isAvailable()
                && ((photoInfo == null && other.photoInfo == null)
                || (photoInfo != null
                && other.photoInfo != null
                && TextUtils.equals(photoInfo.getMd5(), other.photoInfo.getMd5())));
    }

    /**
     * Copies only file facts. photoInfo and groupSets are the same objects as in the source,
     * unlike clone, while flags, extraData and names are left at their defaults.
     */
    public GalleryPhotoItem copyBasicInfo() {
        GalleryPhotoItem item = new GalleryPhotoItem();
        item.sortKey = sortKey;
        item.path = path;
        item.size = size;
        item.timeMillis = timeMillis;
        item.width = width;
        item.height = height;
        item.originPath = originPath;
        item.photoInfo = photoInfo;
        item.groupSets = groupSets;
        return item;
    }

    public boolean isPendingLoad() {
        // Pending means no PhotoInfo yet and not marked invalid.
        return photoInfo == null && valid;
    }

    /**
     * Always clears failed. Non-null info is stored and marks the item valid, while null marks it
     * invalid but keeps any earlier photoInfo. The state advances once per call, whether or not
     * info was found.
     */
    public void bindPhotoInfo(PhotoInfo info, GalleryState state) {
        failed = false;
        if (info != null) {
            photoInfo = info;
            valid = true;
        } else {
            valid = false;
        }
        if (state != null) {
            state.advanceState();
        }
    }

    public void setCustomName(boolean customName) {
        this.customName = customName;
        // Turning a custom name on discards extraData, so getDisplayName falls back to path.
        if (customName) {
            extraData = null;
        }
    }

    public void setGroupSets(Set<Integer> groupSets2) {
        this.groupSets = groupSets2;
    }

    public void fillFromGroupItem(FaceGroupItem item) {
        path = item.getPath();
        size = item.getSize();
        video = item.isVideo();
        timeMillis = item.getTimeMillis();
        // Only videos read their duration from the file. For images, durationMillis keeps its
        // earlier value.
        if (video) {
            durationMillis = MediaUtils.getVideoDuration(item.getPath());
        }
    }

    public void fillFromPhotoInfo(PhotoInfo info) {
        path = info.getPath();
        size = info.getSize();
        timeMillis = info.getTime();
        // A PhotoInfo type of 1 is treated as video.
        video = info.getType() == 1;
        durationMillis = info.getDuration();
        photoInfo = info;
    }

    @Override
    public String toString() {
        return "GalleryPhotoItem{"
                + "path='"
                + path
                + '\''
                + ", photoInfo="
                + photoInfo
                + ",groupSets =  "
                + groupSets
                + "}";
    }

    /**
     * Unlike bindPhotoInfo, this only fills an empty slot and ignores null. It leaves failed and
     * any GalleryState untouched.
     */
    public void attachPhotoInfo(PhotoInfo info) {
        if (info != null && photoInfo == null) {
            photoInfo = info;
            valid = true;
        }
    }
}
