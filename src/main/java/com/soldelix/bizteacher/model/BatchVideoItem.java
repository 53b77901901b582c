/*
 * Wraps one PhotoInfo for a batch video list, adding play and selection flags. Equality and hash
 * both come from the photo's md5 and path, so the flags never affect whether two entries match.
 * Both methods read photoInfo, so it must be set before an entry is compared or hashed.
 */
package com.soldelix.bizteacher.model;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.Objects;

public class BatchVideoItem {

    private PhotoInfo photoInfo;
    private boolean isPlay;
    private boolean selected;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BatchVideoItem that = (BatchVideoItem) o;
        return Objects.equals(photoInfo.getMd5(), that.photoInfo.getMd5()) &&
                Objects.equals(photoInfo.getPath(), that.photoInfo.getPath());
    }

    public PhotoInfo getPhotoInfo() {
        return photoInfo;
    }

    @Override
    public int hashCode() {
        return Objects.hash(photoInfo.getMd5(), photoInfo.getPath());
    }

    public boolean isPlay() {
        return isPlay;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setPhotoInfo(PhotoInfo photoInfo) {
        this.photoInfo = photoInfo;
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
