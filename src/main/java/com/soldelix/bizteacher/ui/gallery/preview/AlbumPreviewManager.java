/*
 * Keeps one PreviewState per album timestamp, in insertion order, and decides which album's
 * preview may play. startPreview gathers PhotoInfo records and asks MixManager to load preview
 * data (status 2), and the setPreviewData methods store the result as ready (status 3).
 * tryStartPreview then activates the first ready, non-empty album in map order. Mode 1 forces
 * activation and mode 2 blocks it. resetPlaying moves active states to mode 2, and stopPreview
 * sends ready states back to status 2 before requesting a refresh.
 */
package com.soldelix.bizteacher.ui.gallery.preview;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryState;
import com.winom.olog.Log;
import app.album.mix.MixDailyData;
import app.album.mix.MixManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlbumPreviewManager {

    /**
     * 相册预览数据管理
     */
    public static class PreviewState {
        public int status;
        public int mode = 0;
        public boolean active;
        public MixDailyData previewData;
    }

    /**
     * LinkedHashMap insertion order defines which album counts as first in tryStartPreview.
     */
    private Map<Long, PreviewState> previewStates = new LinkedHashMap<>();

    /**
     * 尝试开始预览, 只会前向查找是否有已经开启且准备就绪的预览数据
     */
    private boolean tryStartPreview(PreviewState preState) {
        // Mode 1 activates at once and mode 2 refuses. Otherwise, the scan over mode-0 states with
        // data stops with false at the first one still loading, skips empty ones, and activates
        // the first ready inactive one, returning true even when that is not preState. If that
        // first ready state is already active, the result is true only when it is preState.
        if (preState.mode == 1) {
            preState.active = true;
            return true;
        }
        if (preState.mode == 2) {
            preState.active = false;
            return false;
        }
        PreviewState openState = null;
        // 查找已经开启的预览数据
        for (PreviewState state : previewStates.values()) {
            if (state.mode != 0) {
                continue;
            }
            // 如果没有预览数据, 继续查找
            if (state.previewData == null) {
                continue;
            }
            // 此处必然有预览数据
            // 如果预览数据还没准备好, 则需要等待预览数据
            if (state.status != 3) {
                return false;
            }
            // 如果预览数据是空的, 继续查找
            if (state.previewData.getPageCount() <= 0) {
                continue;
            }
            // 如果没开启, 则开启
            if (!state.active) {
                state.active = true;
                return true;
            }
            // 否则, 说明已经开启, 且预览数据可以用了
            openState = state;
            break;
        }

        if (openState != null) {
            return openState == preState;
        }

        return false;
    }

    /**
     * Registers an empty state on first use, so later getState calls for this timestamp find it.
     */
    private AlbumPreviewManager.PreviewState getOrCreateState(GalleryState state) {
        PreviewState preState = previewStates.get(state.timestamp);
        if (preState == null) {
            preState = new PreviewState();
            previewStates.put(state.timestamp, preState);
        }
        return preState;
    }

    /**
     * 重置预览状态
     */
    public int resetPlaying() {
        if (previewStates.size() <= 0) {
            return 0;
        }

        int startedCount = 0;
        for (PreviewState state : previewStates.values()) {
            if (!state.active) {
                continue;
            }
            state.active = false;
            state.mode = 2;
            ++startedCount;
        }
        return startedCount;
    }

    public PreviewState getState(long timestamp) {
        return previewStates.get(timestamp);
    }

    /**
     * Includes every album not blocked by mode 2, whether or not it is currently active.
     */
    public Set<Long> getActiveAlbumIds() {
        final Set<Long> ids = new HashSet<>(previewStates.size());
        for (Map.Entry<Long, PreviewState> entry : previewStates.entrySet()) {
            final PreviewState state = entry.getValue();
            if (state.mode != 2) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /**
     * 检查图片是否可以预览
     */
    public boolean canPreviewPhoto(GalleryState galleryState, String photoPath) {
        // Requires an active state holding non-empty preview data before asking that data about
        // the photo.
        PreviewState preState = getState(galleryState.timestamp);
        if (preState == null
                || !preState.active
                || preState.previewData == null
                || preState.previewData.getPageCount() <= 0) {
            return false;
        }
        return preState.previewData.hasSelectedPhoto(photoPath);
    }

    public boolean setPreviewData(MixDailyData data) {
        // ownerId is looked up as the album timestamp. The state must already exist from
        // startPreview or markPreviewReady, or the data is dropped and false is returned.
        PreviewState preState = getState(data.ownerId);
        if (preState == null) {
            Log.warn("AlbumPreviewManager", "Weird, can't find album preview data.");
            return false;
        }
        preState.previewData = data;
        preState.status = 3;
        return true;
    }

    /***
     * 设置预览数据并且启动
     */
    public boolean setPreviewDataAndStart(MixDailyData data) {
        PreviewState preState = getState(data.ownerId);
        if (preState == null) {
            Log.warn("AlbumPreviewManager", "Weird, can't find album preview data.");
            return false;
        }
        preState.previewData = data;
        preState.status = 3;
        tryStartPreview(preState);
        return true;
    }

    public void startPreview(
            GalleryState state, List<GalleryPhotoItem> photos, boolean active, boolean force) {
        // Gives up when there is no state, no photos, or some photos are not yet available; for
        // example, 10 photos with 8 available returns here. Only items that have PhotoInfo are
        // sent to the loader.
        if (state == null) {
            return;
        }
        if (state.photoCount <= 0) {
            return;
        }

        if (state.photoCount > state.availableCount) {
            return;
        }

        List<PhotoInfo> infos = new ArrayList<>(photos.size());
        for (GalleryPhotoItem item : photos) {
            if (item.photoInfo != null) {
                infos.add(item.photoInfo);
            }
        }

        if (infos.size() <= 0) {
            Log.warn("AlbumPreviewManager", "Weird, can't find avail photos, abort.");
            return;
        }

        PreviewState preState = getOrCreateState(state);
        boolean needWaiting = false;
        // An active request sets mode 1. needWaiting is true when resetPlaying had blocked this
        // album, and it is passed on to the load request.
        if (active) {
            needWaiting = preState.mode == 2;
            preState.mode = 1;
        }

        // The load is skipped only when force is set and the status is already 1, as left by
        // markPreviewReady. Any other case marks the state loading and requests data.
        if (preState.status != 1 || !force) {
            preState.status = 2;
            MixManager.getInstance().requestLoad(state.timestamp, infos, needWaiting);
        }
    }

    public void markPreviewReady(GalleryState galleryState) {
        // A newly created state has status 0, so any other status is logged as an error but
        // overwritten anyway.
        PreviewState preState = getOrCreateState(galleryState);
        if (preState.status != 0) {
            Log.error("AlbumPreviewManager", "Weird, album preview data failed.");
        }
        preState.mode = 1;
        preState.status = 1;
    }

    public void stopPreview() {
        for (PreviewState state : previewStates.values()) {
            // Only ready states go back to loading, and a single refresh is requested afterwards
            // in every case.
            if (state.status != 3) {
                continue;
            }
            state.status = 2;
        }
        MixManager.getInstance().requestRefresh();
    }
}
