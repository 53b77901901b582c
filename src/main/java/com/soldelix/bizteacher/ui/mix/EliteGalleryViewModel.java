/*
 * Holds gallery photos grouped by calendar day for a list and tracks a multi-selection over them.
 * setPhotos sorts the photos newest first and builds a flat list that puts a day header item
 * before each day's photos, together with per-day maps. It then posts a task to the main thread
 * that swaps these in and publishes the list through listLiveData. The selection is kept twice: a
 * set answers membership and totals, and a per-day map of selected photos tells whether a day is
 * fully selected. select and deselect update both and flip the photo's hidden flag, and the group
 * and whole-list toggles are built on them.
 */
package com.soldelix.bizteacher.ui.mix;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.soldelix.bizteacher.model.EliteGalleryStateItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.mvx.presenter.BaseViewModel;
import com.winom.olog.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * groupedPhotos 和 groupStateItems 保存一份分组、排序的照片数据
 * selectedPhotos 以及 selectedByTime 则是在每次多选之后保存的分组数据
 * 多选时使用 set 进行图片去重。
 */
public class EliteGalleryViewModel extends BaseViewModel {

    /**
     * Raw list for the adapter, because it mixes EliteGalleryStateItem day headers with
     * GroupedGalleryPhotoItem photos in display order.
     */
    private final MutableLiveData<List> listLiveData = new MutableLiveData<>();

    /**
     * A photo counts once here however often it is added, and getSelectedCount reads this set's
     * size.
     */
    private Set<GroupedGalleryPhotoItem> selectedPhotos = new HashSet<>();
    // 照片按天分组，key 为当天开始时间的时间戳
    private Map<Long, List<GroupedGalleryPhotoItem>> groupedPhotos = new HashMap<>();
    // 按天分组多选列表
    private Map<Long, List<GroupedGalleryPhotoItem>> selectedByTime = new HashMap<>();

    /**
     * Day header items keyed by start-of-day timestamp, replaced together with groupedPhotos
     * inside the main-thread task.
     */
    private Map<Long, EliteGalleryStateItem> groupStateItems = new HashMap<>();
    /**
     * Total photo count from the last applied grouping; toggleAllGroups compares it with the
     * selection size.
     */
    private int itemCount = 0;

    public boolean isGroupFullySelected(long startOfDayTs) {
        // Uses >= against the day's photo count, so a day with no photos or an unknown key gives 0
        // >= 0 and reads as fully selected.
        return getSelectedCountInGroup(startOfDayTs) >= getGroupCount(startOfDayTs);
    }

    public boolean isSelected(GroupedGalleryPhotoItem photoItem) {
        return selectedPhotos.contains(photoItem);
    }

    public void setPhotos(List<GroupedGalleryPhotoItem> photoList) {
        // The list is sorted in place on the calling thread. The new groups become visible only
        // when the posted main-thread task runs, so reads right after this call still see the
        // previous grouping, and the current selection is left as it is.
        sortByTimeDesc(photoList);
        groupPhotos(photoList);
    }

    public int selectGroup(long startOfDayTs) {
        List<GroupedGalleryPhotoItem> photos = groupedPhotos.get(startOfDayTs);
        if (photos == null) {
            Logger2.warn("EliteGalleryViewModel", "Weird, can't get photo list.");
            return 0;
        }

        int count = 0;
        for (GroupedGalleryPhotoItem galleryPhotoItem : photos) {
            // Already selected photos are skipped so they are not appended to their day's selected
            // list again and are not counted in the returned number of newly selected photos.
            if (isSelected(galleryPhotoItem)) {
                continue;
            }

            count++;
            select(galleryPhotoItem);
        }

        return count;
    }

    public void select(GroupedGalleryPhotoItem photoItem) {
        // Expects a photo that is not yet selected: the set ignores a repeat, but the day list in
        // selectedByTime would gain a second entry, which is why toggleSelect and selectGroup
        // check isSelected first.
        selectedPhotos.add(photoItem);
        photoItem.hidden = true;

        addToGroup(photoItem, selectedByTime);
    }

    public void toggleAllGroups() {
        // Selects every day if at least one photo is unselected, otherwise deselects all; with 10
        // photos and 7 selected it adds the remaining 3, with 10 of 10 it clears them.
        boolean canSelect = itemCount > getSelectedCount();
        for (Long group : groupStateItems.keySet()) {
            if (canSelect) {
                selectGroup(group);
            } else {
                deselectGroup(group);
            }
        }
    }

    public void toggleGroup(long startOfDayTs) {
        if (isGroupFullySelected(startOfDayTs)) {
            deselectGroup(startOfDayTs);
        } else {
            selectGroup(startOfDayTs);
        }
    }

    public void toggleSelect(GroupedGalleryPhotoItem photoItem) {
        if (isSelected(photoItem)) {
            deselect(photoItem);
        } else {
            select(photoItem);
        }
    }

    public int deselectGroup(long startOfDayTs) {
        List<GroupedGalleryPhotoItem> photos = groupedPhotos.get(startOfDayTs);
        if (photos == null) {
            Logger2.warn("EliteGalleryViewModel", "Weird, can't get photo list.");
            return 0;
        }

        int count = 0;
        for (GroupedGalleryPhotoItem item : photos) {
            if (!isSelected(item)) {
                continue;
            }

            count++;
            deselect(item);
        }

        return count;
    }

    public void deselect(GroupedGalleryPhotoItem photoItem) {
        // Reverses select: the photo leaves the set, its hidden flag is cleared and it is removed
        // from its day's selected list.
        selectedPhotos.remove(photoItem);
        photoItem.hidden = false;

        removeFromGroup(photoItem, selectedByTime);
    }

    public void clearSelection() {
        Iterator<GroupedGalleryPhotoItem> iterator = selectedPhotos.iterator();
        while (iterator.hasNext()) {
            // Each selected photo gets hidden reset before the collections are cleared, otherwise
            // it would stay hidden with no record of being selected.
            iterator.next().hidden = false;
        }

        selectedPhotos.clear();
        selectedByTime.clear();
    }

    public LiveData<List> getListLiveData() {
        return listLiveData;
    }

    public int getGroupCount(long startOfDayTs) {
        List<GroupedGalleryPhotoItem> photos = groupedPhotos.get(startOfDayTs);
        return photos == null ? 0 : photos.size();
    }

    public List<GroupedGalleryPhotoItem> getPhotosInGroup(long startOfDayTs) {
        // Returns the internal list itself, or null for a day with no photos.
        return groupedPhotos.get(startOfDayTs);
    }

    public int getSelectedCount() {
        return selectedPhotos.size();
    }

    public Collection<GalleryPhotoItem> getSelectedAssets() {
        List<GalleryPhotoItem> items = new ArrayList<>(selectedPhotos.size());
        for (GroupedGalleryPhotoItem photoItem : selectedPhotos) {
            items.add(photoItem.galleryPhoto);
        }

        // The set has no order, so the result is sorted newest first by timeMillis.
        Collections.sort(items, new Comparator<GalleryPhotoItem>() {
            @Override
            public int compare(GalleryPhotoItem o1, GalleryPhotoItem o2) {
                return Long.compare(o2.timeMillis, o1.timeMillis);
            }
        });

        return items;
    }

    public Set<GroupedGalleryPhotoItem> getSelectedPhotosCopy() {
        // A new set holding the same photo objects; adding to or removing from it does not change
        // the selection.
        return new HashSet<>(selectedPhotos);
    }

    public EliteGalleryStateItem getStateItem(GroupedGalleryPhotoItem photoItem) {
        // Null when the photo's day has no header in the current grouping.
        return groupStateItems.get(DateUtils2.getStartOfDay(photoItem.galleryPhoto.timeMillis));
    }

    private void sortByTimeDesc(List<GroupedGalleryPhotoItem> photoList) {
        // Null, empty or single-item lists are left as they are.
        if (photoList == null || photoList.size() <= 1) {
            return;
        }

        // newest -> oldest
        Collections.sort(photoList, new Comparator<GroupedGalleryPhotoItem>() {
            @Override
            public int compare(GroupedGalleryPhotoItem o1, GroupedGalleryPhotoItem o2) {
                // Arguments are swapped to sort descending: times 100, 300, 200 come out as 300,
                // 200, 100.
                return Long.compare(o2.galleryPhoto.timeMillis, o1.galleryPhoto.timeMillis);
            }
        });
    }

    // 分组逻辑
    private void groupPhotos(List<GroupedGalleryPhotoItem> photoList) {
        // Builds into local collections, not the fields, so the fields are only ever replaced
        // whole inside the main-thread task.
        List groupedPhotoList = new ArrayList<>();
        Map<Long, List<GroupedGalleryPhotoItem>> groupedPhotos = new HashMap<>();
        Map<Long, EliteGalleryStateItem> groupStateItems = new HashMap<>();
        // The list is sorted, so each day's photos form one run, and comparing with the previous
        // day adds one header per day.
        long lastTimeStamp = 0;
        for (GroupedGalleryPhotoItem galleryPhotoItem : photoList) {
            long startOfDayTs = DateUtils2.getStartOfDay(galleryPhotoItem.galleryPhoto.timeMillis);
            if (startOfDayTs != lastTimeStamp) {
                // append day stamp
                EliteGalleryStateItem boolItem = new EliteGalleryStateItem(startOfDayTs);
                // The header's position is the flat list's size before it is added: with two
                // photos on day A and one on day B, A's header gets 0, its photos 1 and 2, B's
                // header 3 and its photo 4.
                boolItem.indexInAdapter = groupedPhotoList.size();
                groupStateItems.put(boolItem.timeStamp, boolItem);
                groupedPhotoList.add(boolItem);
                lastTimeStamp = startOfDayTs;
            }

            // append photo
            addToGroup(galleryPhotoItem, groupedPhotos);
            groupedPhotoList.add(galleryPhotoItem);
        }

        // LiveData.setValue must run on the main thread, hence the posted task.
        ThreadManager.getInstance().runOnMainThread(() -> applyGroupedData(groupedPhotoList, groupedPhotos, groupStateItems, photoList));
    }

    private void applyGroupedData(List groupedPhotoList, Map<Long, List<GroupedGalleryPhotoItem>> groupedPhotos, Map<Long, EliteGalleryStateItem> groupStateItems, List<GroupedGalleryPhotoItem> photoList) {
        synchronized (this) {
            listLiveData.setValue(groupedPhotoList);
            this.groupedPhotos = groupedPhotos;
            this.groupStateItems = groupStateItems;
            itemCount = photoList.size();
        }
    }

    private void addToGroup(GroupedGalleryPhotoItem photoItem, Map<Long, List<GroupedGalleryPhotoItem>> groupMap) {
        long startOfDayTs = DateUtils2.getStartOfDay(photoItem.galleryPhoto.timeMillis);
        List<GroupedGalleryPhotoItem> itemInGroup = groupMap.get(startOfDayTs);
        if (itemInGroup == null) {
            itemInGroup = new ArrayList<>();
            // Day lists are created on first use.
            groupMap.put(startOfDayTs, itemInGroup);
        }
        itemInGroup.add(photoItem);
    }

    private void removeFromGroup(GroupedGalleryPhotoItem photoItem, Map<Long, List<GroupedGalleryPhotoItem>> groupMap) {
        long startOfDayTs = DateUtils2.getStartOfDay(photoItem.galleryPhoto.timeMillis);
        List<GroupedGalleryPhotoItem> itemInGroup = groupMap.get(startOfDayTs);
        if (itemInGroup != null) {
            // An emptied day list stays in the map with size 0, which getSelectedCountInGroup
            // treats the same as a missing key.
            itemInGroup.remove(photoItem);
        }
    }

    private int getSelectedCountInGroup(long startOfDayTs) {
        // Reads selectedByTime, which select and deselect keep in step with selectedPhotos.
        List<GroupedGalleryPhotoItem> photoItems = selectedByTime.get(startOfDayTs);
        return photoItems == null ? 0 : photoItems.size();
    }
}
