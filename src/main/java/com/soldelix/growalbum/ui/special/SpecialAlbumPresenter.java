/*
 * Holds the album id and the range-selection state that the activity reads and writes, and does
 * the loading work for that screen on a background thread. loadPhotos fetches photos from
 * CheckAlbumService, sorts them by time and builds a list with a date item before each day's
 * photos. loadSelectedPhotos cuts the chosen range out of the displayed list. Results, including
 * empty and failed loads, go back through postIfViewAlive and reach the view only if getView is
 * non-null.
 */
package com.soldelix.growalbum.ui.special;

import app.album.check.CheckAlbumService;
import app.service.Service2;
import app.service.ServiceManager;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Log;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

public final class SpecialAlbumPresenter extends BasePresenter<SpecialAlbumView> {
    private String albumId;
    private boolean startSelected;
    private boolean rangeSelected;
    /**
     * -1 means unset. Both indices are positions in the displayed list with date rows included,
     * and once a range is closed startIndex is below endIndex.
     */
    private int startIndex = -1;
    private int endIndex = -1;
    /**
     * 选中范围内被取消的位置
     */
    private ArrayList<Integer> excludedIndexes = new ArrayList<>();

    public SpecialAlbumPresenter(SpecialAlbumView view) {
        super(view);
    }

    public final String getAlbumId() {
        return albumId;
    }

    public final int getEndIndex() {
        return endIndex;
    }

    public final int getStartIndex() {
        return startIndex;
    }

    /**
     * Returns the live list, not a copy; the activity adds to it and clears it directly.
     */
    public final ArrayList<Integer> getExcludedIndexes() {
        return excludedIndexes;
    }

    /**
     * Keeps entries whose position is within startIndex to endIndex inclusive, is not excluded and
     * holds a PhotoInfo. With items [date, p1, p2, p3, date, p5], start 1, end 5 and exclusion 3,
     * the result is p1, p2, p5. The index fields are read when the background task runs, not when
     * it is queued.
     */
    public final void loadSelectedPhotos(List<?> list) {
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public final void run() {
                ArrayList<PhotoInfo> selected = new ArrayList<>();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    if (i >= SpecialAlbumPresenter.this.getStartIndex() && i <= SpecialAlbumPresenter.this.getEndIndex() && !SpecialAlbumPresenter.this.getExcludedIndexes().contains(Integer.valueOf(i))) {
                        Object obj = list.get(i);
                        if (obj instanceof PhotoInfo) {
                            selected.add((PhotoInfo) obj);
                        }
                    }
                }
                SpecialAlbumPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        SpecialAlbumView view = SpecialAlbumPresenter.this.getView();
                        if (view != null) {
                            view.getSelectListSuccess(selected);
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                Log.error("SpecialAlbumPresenter", "getSelectList error " + e);
                // On failure the view still gets a call, with an empty list, so it can dismiss its
                // loading dialog and show the empty-selection toast.
                SpecialAlbumPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        SpecialAlbumView view = SpecialAlbumPresenter.this.getView();
                        if (view != null) {
                            view.getSelectListSuccess(new ArrayList<>());
                        }
                    }
                });
            }
        });
    }

    public final boolean isRangeSelected() {
        return this.rangeSelected;
    }

    public final boolean isStartSelected() {
        return this.startSelected;
    }

    /**
     * Used both for an empty source and for a failed load, so the activity always receives
     * loadSuccess and can dismiss its loading dialog.
     */
    private final void showEmptyList() {
        postIfViewAlive(new Runnable() {
            @Override
            public final void run() {
                SpecialAlbumView view = SpecialAlbumPresenter.this.getView();
                if (view != null) {
                    view.loadSuccess(new ArrayList<>());
                }
            }
        });
    }

    public final void loadPhotos() {
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public final void run() {
                Service2 service = ServiceManager.getInstance().getService(CheckAlbumService.class);
                List<PhotoInfo> photos = ((CheckAlbumService) service).getPhotos();
                if (photos == null || photos.isEmpty()) {
                    SpecialAlbumPresenter.this.showEmptyList();
                    Log.error("SpecialAlbumPresenter", "Photo List isNullOrEmpty ");
                    return;
                }
                // The service's list is sorted in place by ascending time before grouping;
                // grouping by day relies on this order.
                CollectionsKt.sortWith(photos, StartTimeComparator.INSTANCE);
                ArrayList<Object> items = new ArrayList<>();
                // lastTime holds the time of the latest date header, so each photo is compared
                // with the first photo of the current day. Photos on days A, A, B become header A,
                // photo, photo, header B, photo.
                long lastTime = 0;
                for (PhotoInfo photoInfo : photos) {
                    // 每天的第一张照片前插入日期条目
                    if (!DateUtils2.isSameDay(lastTime, photoInfo.getTime())) {
                        EditDateItem editDateItem = new EditDateItem();
                        editDateItem.setTimeStamp(photoInfo.getTime());
                        items.add(editDateItem);
                        lastTime = photoInfo.getTime();
                    }
                    items.add(photoInfo);
                }
                SpecialAlbumPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        SpecialAlbumView view = SpecialAlbumPresenter.this.getView();
                        if (view != null) {
                            view.loadSuccess(items);
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                Log.error("SpecialAlbumPresenter", "loadData error " + e);
                SpecialAlbumPresenter.this.showEmptyList();
            }
        });
    }

    public final void setRangeSelected(boolean rangeSelected) {
        this.rangeSelected = rangeSelected;
    }

    public final void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public final void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public final void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public final void setStartSelected(boolean startSelected) {
        this.startSelected = startSelected;
    }
}
