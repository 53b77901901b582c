/*
 * Per-album progress and sync status keyed by timestamp, counting photos, available PhotoInfo,
 * cloud and local copies, and recognition progress. refreshWith recomputes the counts from a photo
 * list and derives the state, while advanceState moves the counters one result at a time and
 * settles the state once recognition catches up. equals and hashCode use only the timestamp,
 * whereas isSameAs also compares the counters while state is 1. The state codes used here are 0,
 * 1, 2, 3, 5 and 6.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import com.soldelix.tonot.uibase.widget.table.TableCell;

import java.util.ArrayList;

public class GalleryState extends TableCell {

    public long timestamp;
    public int state;

    public int selectedCount;
    public int finishedRecognition; // 识别完成个数
    public int waitingRecognition; // 识别等待个数
    public int inCloud; // 云端已同步
    public int inLocal;
    public int availableCount; // 有效个数
    public int pendingSignals;
    public int photoCount;

    public int batchSize;
    public boolean paused;

    public GalleryState(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GalleryState && timestamp == ((GalleryState) obj).timestamp;
    }

    public boolean isSameAs(GalleryState other) {
        // Outside state 1, only the timestamp and state are compared. In state 1, the photo,
        // selection and recognition counts must also match.
        return isSameKey(other)
                && (state != 1
                || (photoCount == other.photoCount
                && selectedCount == other.selectedCount // 选中数量
                && finishedRecognition == other.finishedRecognition
                && waitingRecognition == other.waitingRecognition));
    }

    public boolean isSameKey(GalleryState other) {
        return timestamp == other.timestamp
                && state == other.state;
    }

    @Override
    public int hashCode() {
        // Hashes the timestamp in whole seconds, so states that are equal by timestamp always hash
        // alike.
        return (int) (timestamp / 1000);
    }

    /**
     * 状态不为1或2, 且仍有未加载的照片时需要进一步加载
     */
    public boolean needsLoading() {
        // For example, state 0 with 10 photos and 7 available needs loading.
        return state != 1
                && state != 2
                && photoCount > availableCount;
    }

    /**
     * Called once per bound photo result. State 2 first becomes 1; then, once finished reaches
     * waiting, pending signals send it back to 0 (clearing them), otherwise it becomes 3 with no
     * cloud copies, 6 when all are in the cloud, or 5. For example, waiting 4 with inCloud 2 of 10
     * gives 5 on the fourth call.
     */
    public void advanceState() {
        finishedRecognition++;
        availableCount++;
        if (state == 2) {
            state = 1;
        }
        if (state == 1 && finishedRecognition >= waitingRecognition) {
            if (pendingSignals > 0) {
                pendingSignals = 0;
                state = 0;
            } else if (inCloud <= 0) {
                state = 3;
            } else if (inCloud >= photoCount) {
                state = 6;
            } else {
                // 存在某些照片存在云端
                state = 5;
            }
        }
    }

    public void refresh(ArrayList<GalleryPhotoItem> photos) {
        refreshWith(photos, false);
    }

    /**
     * Items with PhotoInfo count as available, and as in the cloud when their info state is not 0;
     * only those with info state 1 are left out of the local count. Invalid items without info
     * count as available and local, and pending items count only as local.
     */
    public void refreshWith(ArrayList<GalleryPhotoItem> photos, boolean keepState) {
        // 计算当前状态
        int availableCount2 = 0;
        int inCloud2 = 0;
        int inLocal2 = 0;
        int state2 = 0;
        photoCount = photos.size();
        for (GalleryPhotoItem item : photos) {
            if (item.photoInfo != null) {
                availableCount2++;
                if (item.photoInfo.getState() != 0) {
                    inCloud2++;
                }
                if (item.photoInfo.getState() == 1) {
                    continue;
                }
            } else if (item.isInvalid()) { // 算作可以显示
                availableCount2++;
            }
            inLocal2++;
        }

        // A state is derived only when every photo is available; otherwise it stays 0. For
        // example, 10 photos all available with 4 in the cloud give 5.
        if (availableCount2 >= photos.size()) {
            if (inCloud2 >= photos.size()) {
                // 所有照片云端存在
                state2 = 6;
            } else if (inCloud2 > 0) {
                // 存在某些照片存在云端
                state2 = 5;
            } else {
                // 没有照片存在云端
                state2 = 3;
            }
        }

        inCloud = inCloud2;
        inLocal = inLocal2;
        // keepState preserves the current state unless that state is 0.
        if (!keepState || state == 0) {
            state = state2;
        }
        availableCount = availableCount2;
    }

    @Override
    public String toString() {
        return "GalleryState: ts: "
                + timestamp
                + ", state: "
                + state
                + ", photo: "
                + photoCount
                + ", inCloud: "
                + inCloud
                + ", inLocal: "
                + inLocal
                + ", waitingRecognition: "
                + waitingRecognition
                + ", finishedRecognition: "
                + finishedRecognition
                + ", selected: "
                + selectedCount;
    }
}
