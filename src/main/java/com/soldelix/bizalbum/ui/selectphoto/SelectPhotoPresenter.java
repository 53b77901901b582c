package com.soldelix.bizalbum.ui.selectphoto;

import android.annotation.SuppressLint;

import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import app.service.ServiceManager;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.BasePresenter;

import app.album.check.CheckAlbumService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the photos a picker layout shows: local photos of the current album (all photos when there
 * is none, else its face group), or, for a person's cloud album, that person's timeline page by
 * page. Lists are day headers (String) each followed by that day's photos, newest first.
 */
public class SelectPhotoPresenter extends BasePresenter<SelectPhotoView> {
    private CheckAlbumItem currentItem;
    // Paging cursor of the timeline: the next page holds memories before this time.
    private long minTime = TimelineService.UTC_2025_01_01;
    private final HashSet<String> loadedIds = new HashSet<>();
    private final HashSet<String> loadedDateKeys = new HashSet<>();
    private final List<Object> items = new ArrayList<>();
    // Paths already used on the page; PhotoAdapter marks them.
    private final HashSet<String> dateHeaders = new HashSet<>();
    private float zoomProgress;
    private float slideWidth;
    private float elementHeight;
    private boolean loadingTimelines;

    public SelectPhotoPresenter(SelectPhotoView view) {
        super(view);
    }

    public CheckAlbumItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(CheckAlbumItem currentItem) {
        this.currentItem = currentItem;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public HashSet<String> getLoadedIds() {
        return loadedIds;
    }

    public HashSet<String> getLoadedDateKeys() {
        return loadedDateKeys;
    }

    public List<Object> getItems() {
        return items;
    }

    public HashSet<String> getDateHeaders() {
        return dateHeaders;
    }

    public void onZoomProgress(float progress) {
        this.zoomProgress = progress;
    }

    public void onSlideProgress(float width) {
        this.slideWidth = width;
    }

    public void onHeightChanged(float height) {
        this.elementHeight = height;
    }

    public void updateHeight(float height) {
        onHeightChanged(height);
    }

    private List<PhotoInfo> queryLocalPhotos(CheckAlbumItem item) {
        List<PhotoInfo> photos;
        if (item == null || item.getGroupId() == -1) {
            photos = new ArrayList<>(StorageManager.getInstance().getPhotoDao().getAllPhotos());
        } else {
            photos = new ArrayList<>(StorageManager.getInstance().getPhotoDao().getPhotosByGroupId(item.getGroupId()));
        }
        Collections.sort(photos, (o1, o2) -> Long.compare(o2.getTime(), o1.getTime()));
        return photos;
    }

    /**
     * Groups photos under a header per day; days are ordered by their newest photo, newest first.
     */
    private static List<Object> groupByDay(List<PhotoInfo> photos) {
        LinkedHashMap<String, List<PhotoInfo>> days = new LinkedHashMap<>();
        HashMap<String, Long> dayTimes = new HashMap<>();
        for (PhotoInfo photo : photos) {
            String key = DateUtils2.formatChineseDate(photo.getTime());
            List<PhotoInfo> day = days.get(key);
            if (day == null) {
                day = new ArrayList<>();
                days.put(key, day);
                dayTimes.put(key, photo.getTime());
            } else if (photo.getTime() > dayTimes.get(key)) {
                dayTimes.put(key, photo.getTime());
            }
            day.add(photo);
        }
        List<Map.Entry<String, Long>> entries = new ArrayList<>(dayTimes.entrySet());
        Collections.sort(entries, ValueComparator.INSTANCE);
        List<Object> result = new ArrayList<>();
        for (Map.Entry<String, Long> entry : entries) {
            result.add(entry.getKey());
            result.addAll(days.get(entry.getKey()));
        }
        return result;
    }

    @SuppressLint("CheckResult")
    public void loadPhotos() {
        final CheckAlbumItem item = currentItem;
        Observable.fromCallable(() -> groupByDay(queryLocalPhotos(item)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    if (getView() != null) {
                        getView().loadSuccess(list);
                    }
                }, throwable -> {
                    if (getView() != null) {
                        getView().loadError();
                    }
                });
    }

    /**
     * Loads the next timeline page of the current item's user and appends its photos to items,
     * skipping memories already loaded and adding a day header only once.
     */
    @SuppressLint("CheckResult")
    public void loadTimelines() {
        if (currentItem == null || loadingTimelines) {
            return;
        }
        loadingTimelines = true;
        TimelineService service = RetrofitClient.instance().createApiService(TimelineService.class);
        service.getChildTimelines(new TimelineService.ChildPageRequest(currentItem.getUserId(), minTime))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    loadingTimelines = false;
                    if (response.timelines != null) {
                        for (TimelineService.MemoryItem memory : response.timelines) {
                            minTime = Math.min(minTime, memory.createDate);
                            if (memory.memoryId == null || !loadedIds.add(memory.memoryId)) {
                                continue;
                            }
                            String key = DateUtils2.formatChineseDate(memory.createDate);
                            if (loadedDateKeys.add(key)) {
                                items.add(key);
                            }
                            PhotoInfo photo = new PhotoInfo();
                            photo.setMd5(memory.memoryId);
                            photo.setUrl(memory.memoryId);
                            photo.setOriginUrl(memory.memoryId);
                            photo.setTime(memory.createDate);
                            photo.setWidth(memory.width);
                            photo.setHeight(memory.height);
                            items.add(photo);
                        }
                    }
                    if (getView() != null) {
                        getView().updatePhotos(response.isSomeLeft);
                    }
                }, throwable -> {
                    loadingTimelines = false;
                    if (getView() != null) {
                        getView().loadError();
                    }
                });
    }

    /**
     * Finds the first photo taken on the day of time (the day's header when it precedes it), or
     * -1, and asks the view to scroll there.
     */
    public void findPhotoIndex(long time, List<?> list) {
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            if (o instanceof PhotoInfo && DateUtils2.isSameDay(time, ((PhotoInfo) o).getTime())) {
                index = (i > 0 && list.get(i - 1) instanceof String) ? i - 1 : i;
                break;
            }
        }
        if (getView() != null) {
            getView().scrollToPosition(index);
        }
    }

    /**
     * Switches to the album of the given user (the face group the user is matched to) and loads it.
     */
    public void selectAlbum(String userId) {
        CheckAlbumItem item = ServiceManager.getInstance().getService(CheckAlbumService.class).findCheckAlbum(userId);
        currentItem = item;
        if (getView() != null) {
            getView().setTitle(item == null ? null : item.getName());
        }
        loadPhotos();
    }
}
