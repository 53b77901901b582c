/*
 * Holds one date entry for an editing list: a timestamp plus flags for selection and for whether
 * images or videos are shown. Equality and hashing use only the timestamp, so the flags can change
 * freely without moving the item in a hashed collection.
 */
package com.soldelix.bizgroup.model;

import java.util.Objects;

public class EditDateItem {
    private boolean isSelected = false;

    private long timeStamp;

    private boolean showImage;
    private boolean showVideo;

    public EditDateItem() {
    }

    public EditDateItem(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EditDateItem that = (EditDateItem) o;
        // Two items with the same timestamp are equal even if one is selected and the other is
        // not. hashCode below hashes the same single field, so the two stay consistent.
        return timeStamp == that.timeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timeStamp);
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isShowImage() {
        return showImage;
    }

    public boolean isShowVideo() {
        return showVideo;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
    }

    public void setShowVideo(boolean showVideo) {
        this.showVideo = showVideo;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
