/*
 * Drives a speed-edit screen that lists album pages as groups of elements and fills their photo
 * and text slots in bulk. loadItems turns list rows into EditTitleItem and EditTextItem entries
 * held in items. autoApplyPhotos, autoFillPhotos and saveResources walk those entries on the io
 * scheduler: they build AlbumResourceItem lists per page, re-encode each page's diff, write
 * element rows through saveElement and mark the pages synced, then report to the view on the main
 * thread. onCreate registers two DAO change listeners and onDestroy removes them; they pass row
 * changes to the view.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.bizalbum.model.ListDetailItem;
import com.soldelix.bizalbum.model.ListDetailTitleItem;
import com.soldelix.bizalbum.model.RetainUpdateItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.album.check.CheckAlbumService;
import album.image.AlbumRenderManager;
import album.image.AlbumResourceItem;
import album.storage.AlbumDao;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.data.base.BaseDao;
import app.service.ServiceManager;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SpeedEditPresenter extends BasePresenter<SpeedEditView> {
    /**
     * Used only by loadItems, to read the album's scale.
     */
    private final AlbumDao dataSource = AlbumDatabaseManager.INSTANCE.getAlbumDao();
    private int mode = -1;
    private String name = "";
    /**
     * The current screen rows. loadItems replaces the contents on the main thread, and the
     * auto-fill and save methods read them from io threads.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Set true when saveResources starts and cleared only through setBusy. While it is true and
     * realtime is off, pageInfoListener ignores page changes.
     */
    private boolean busy;
    private boolean realtime;
    private float scale = 1.0f;
    private String userId = "";
    private boolean editing;
    private final BaseDao.ChangeListener<Long, ElementRelationInfo> progressListener = new ProgressListener(this);
    /**
     * Unlike progressListener, this listener also reacts when realtime is off, provided busy is
     * false. The changed page row is passed to view.updateSuccess.
     */
    private final BaseDao.ChangeListener<Long, PageRelationInfo> pageInfoListener = new BaseDao.ChangeListener<Long, PageRelationInfo>() {
        @Override
        public final void onChanged(int mask, Long rowId, int what) {
            // Mask 2 is the same mask onCreate uses when it registers this listener.
            if ((getRealtime() || !getBusy()) && mask == 2) {
                PageRelationDao dao = AlbumDatabaseManager.INSTANCE.getPageRelationDao();
                PageRelationInfo info = dao.findByRowId(rowId);
                // The DAO read happens in the callback itself; only the view update is posted.
                postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        SpeedEditView view = getView();
                        if (view != null) {
                            view.updateSuccess(info);
                        }
                    }
                });
            }
        }
    };

    public SpeedEditPresenter(SpeedEditView view) {
        super(view);
    }

    /**
     * Adds a resource for the element's child id that carries its md5 and no path. saveResources
     * calls this in retainMode 4, where that md5 is null or empty.
     */
    private final void addElement(ArrayList<AlbumResourceItem> elements, ElementRelationInfo elementInfo) {
        elements.add(new AlbumResourceItem(elementInfo.getChildElementId(), elementInfo.isFullType(), elementInfo.getMd5(), null, 0));
    }

    /**
     * Fills photo slots with photos grouped by the tag that getTagCounts returns for each photo's
     * md5. Two passes over items use identical filters. The first only collects resources per page
     * so that diffs can be re-encoded; the second writes the same picks into element rows. With
     * imgIndexMode 0, only items whose imgIndex equals index are touched. Mode 4 also overwrites
     * elements already marked edited.
     */
    @SuppressLint("CheckResult")
    public final void autoApplyPhotos(final List<PhotoInfo> list, final int mode, final int index, final int imgIndexMode) {
        // Per-order cursor into each group's ranked photo list, keyed by element orderId.
        // collectPhotoElements and applyPhotoFromGroup both advance it.
        final HashMap<String, Integer> hashtags = new HashMap<>();
        // The work runs on the io scheduler; the success and error consumers run on the main
        // thread.
        Observable.fromCallable(new Callable<Unit>() {
            public final void autoApply() {
                // Maps each tag to its photos, each paired with the score getScore gives for the
                // pair's count and the photo's md5. Keys are later matched against item and
                // element userIds.
                HashMap<String, List<Pair<Float, PhotoInfo>>> photoInfoMap = new HashMap<String, List<Pair<Float, PhotoInfo>>>();
                for (PhotoInfo photoInfo : list) {
                    // Photos without an md5 are skipped, since every lookup here is keyed by it.
                    if (!TextUtils.isEmpty(photoInfo.getMd5())) {
                        Iterable<androidx.core.util.Pair<String, Integer>> userIdGroupPairs = ServiceManager.getInstance().getService(CheckAlbumService.class).getTagCounts(photoInfo.getMd5());
                        for (androidx.core.util.Pair<String, Integer> pair : userIdGroupPairs) {
                            String first = pair.first;
                            // A null tag becomes the empty string and a null count becomes 0, so
                            // the photo is still grouped.
                            if (first == null) {
                                first = "";
                            }
                            Integer second = pair.second;
                            if (second == null) {
                                second = 0;
                            }
                            int intValue = second;
                            Pair<Float, PhotoInfo> pair2 = new Pair<Float, PhotoInfo>(
                                    ServiceManager.getInstance().getService(CheckAlbumService.class).getScore(intValue, photoInfo.getMd5()), photoInfo);
                            if (photoInfoMap.containsKey(first)) {
                                List<Pair<Float, PhotoInfo>> pairs = photoInfoMap.get(first);
                                pairs.add(pair2);
                            } else {
                                ArrayList<Pair<Float, PhotoInfo>> pairs = new ArrayList<Pair<Float, PhotoInfo>>();
                                pairs.add(pair2);
                                photoInfoMap.put(first, pairs);
                            }
                        }
                    }
                }
                // Sorting puts the highest score first, so cursor 0 of any group points at its
                // best photo.
                for (String str : photoInfoMap.keySet()) {
                    List<Pair<Float, PhotoInfo>> autoFillPhotos = photoInfoMap.get(str);
                    if (autoFillPhotos != null) {
                        CollectionsKt.sortWith(autoFillPhotos, ScoreComparator.INSTANCE);
                    }
                }
                // One RetainUpdateItem per page, keyed by orderId concatenated with pageId.
                // Several items of one page append to the same resource list.
                HashMap<String, RetainUpdateItem> hashMap = new HashMap<>();
                // This local list shadows the photos parameter. It is cleared for each item, and
                // copied when first stored because the next item clears it again.
                ArrayList<AlbumResourceItem> list = new ArrayList<AlbumResourceItem>();
                for (Object obj : getItems()) {
                    if (obj instanceof EditTextItem) {
                        // With imgIndexMode 0, items with another image index are skipped; any
                        // other imgIndexMode keeps every item.
                        if (imgIndexMode == 0 && ((EditTextItem) obj).getImgIndex() != index) {
                            continue;
                        }
                        EditTextItem editTextItem = (EditTextItem) obj;
                        // Items whose userId has no photo group are only logged.
                        if (!photoInfoMap.containsKey(editTextItem.getUserId())) {
                            Logger2.log("SpeedEditPresenter", "autoApply ----> not userId =" + editTextItem.getUserId());
                        } else {
                            list.clear();
                            for (ElementRelationInfo elementRelationInfo : editTextItem.getElementRelationInfos()) {
                                // Only full-type elements whose type is not 2 are filled. Mode 4
                                // takes them even when edited is already 1; other modes skip
                                // those.
                                if (elementRelationInfo.isFullType() && elementRelationInfo.getType() != 2) {
                                    if (mode == 4) {
                                        collectPhotoElements(hashtags, elementRelationInfo, photoInfoMap, list, 
                                            editTextItem.getElementRelationInfos());
                                    } else if (elementRelationInfo.getEdited() != 1) {
                                        collectPhotoElements(hashtags, elementRelationInfo, photoInfoMap, list, 
                                            editTextItem.getElementRelationInfos());
                                    }
                                }
                            }
                            // A page gets an update only when at least one slot produced a
                            // resource.
                            if (!list.isEmpty()) {
                                String key = editTextItem.getPageInfo().getOrderId() + editTextItem.getPageInfo().getPageId();
                                if (hashMap.containsKey(key)) {
                                    RetainUpdateItem retainUpdateItem = hashMap.get(key);
                                    if (retainUpdateItem != null) {
                                        retainUpdateItem.getList().addAll(list);
                                    }
                                } else {
                                    hashMap.put(key, new RetainUpdateItem(editTextItem.getPageInfo(), new ArrayList<AlbumResourceItem>(list)));
                                }
                            }
                        }
                    }
                }
                // A Vector, because the AutoApplyTask workers add to it concurrently.
                Vector<PageRelationInfo> pages = new Vector<PageRelationInfo>();
                AtomicBoolean atomicBoolean = new AtomicBoolean(true);
                // The ten permits cap the tasks in flight. Each loop turn takes one permit before
                // starting a task, and the task returns it when done. The later acquire of all ten
                // succeeds only after every started task has released its permit.
                Semaphore semaphore = new Semaphore(10);
                for (RetainUpdateItem retainUpdateItem : hashMap.values()) {
                    semaphore.acquireUninterruptibly();
                    ThreadManager.getInstance().execute(new AutoApplyTask(semaphore, retainUpdateItem, atomicBoolean, pages));
                }
                semaphore.acquireUninterruptibly(10);
                // One null diff aborts the batch before any element row is written. The exception
                // reaches the error consumer, which shows autoApplyError. Diffs already set on
                // other pages stay in memory but are not marked synced.
                if (!atomicBoolean.get()) {
                    Logger2.log("SpeedEditPresenter", "autoApply error diff is null");
                    throw new IllegalStateException("autoApply error diff is null");
                }
                // Cursors go back to 0 so the write pass picks the same photos, in the same order,
                // as the collect pass did.
                for (String key : hashtags.keySet()) {
                    hashtags.put(key, 0);
                }
                for (Object obj : getItems()) {
                    if (obj instanceof EditTextItem) {
                        if (imgIndexMode == 0 && ((EditTextItem) obj).getImgIndex() != index) {
                            continue;
                        }
                        EditTextItem editTextItem = (EditTextItem) obj;
                        if (!photoInfoMap.containsKey(editTextItem.getUserId())) {
                            continue;
                        }
                        for (ElementRelationInfo elementRelationInfo : editTextItem.getElementRelationInfos()) {
                            if (elementRelationInfo.isFullType() && elementRelationInfo.getType() != 2) {
                                if (mode == 4) {
                                    applyPhotoFromGroup(hashtags, elementRelationInfo, photoInfoMap, 
                                        editTextItem.getElementRelationInfos());
                                } else if (elementRelationInfo.getEdited() != 1) {
                                    applyPhotoFromGroup(hashtags, elementRelationInfo, photoInfoMap, 
                                        editTextItem.getElementRelationInfos());
                                }
                            }
                        }
                    }
                }
                // Runs after the element rows have been handed to saveElement, whose writes run
                // asynchronously on their own.
                AlbumDatabaseManager.INSTANCE.getPageRelationDao().markPagesSynced(pages);
            }

            @Override
            public Unit call() {
                autoApply();
                return Unit.INSTANCE;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Unit>() {
            @Override
            public final void accept(Unit it) {
                SpeedEditView speedEditView = getView();
                if (speedEditView != null) {
                    // The view receives the mode that was requested; autoFillPhotos reports
                    // through the same method.
                    speedEditView.autoApplySuccess(mode);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                Logger2.log("SpeedEditPresenter", "autoApply ----> " + it);
                postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        SpeedEditView speedEditView = getView();
                        if (speedEditView != null) {
                            speedEditView.autoApplyError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes the next photo of the element's userId group into the element row and saves it. The
     * cursor for the element's orderId picks the index and wraps to 0 past the end. For example,
     * with a 3-photo group and a cursor of 3, index 0 is used and the cursor becomes 1.
     */
    private final void applyPhotoFromGroup(HashMap<String, Integer> imagePositions, ElementRelationInfo target, HashMap<String, List<Pair<Float, PhotoInfo>>> photoInfoMap, List<ElementRelationInfo> infos) {
        List<Pair<Float, PhotoInfo>> groupPhotos = photoInfoMap.get(target.getUserId());
        Integer num = imagePositions.get(target.getOrderId());
        int position = num == null ? 0 : num.intValue();
        // A missing or empty group leaves both the element and the cursor untouched.
        if (groupPhotos == null || groupPhotos.isEmpty()) {
            return;
        }
        int index = position >= groupPhotos.size() ? 0 : position;
        Pair<Float, PhotoInfo> pair = groupPhotos.get(index);
        PhotoInfo photoInfo = pair.getSecond();
        target.setPath(photoInfo.getPath());
        target.setMd5(photoInfo.getMd5());
        target.setLocalWidth(photoInfo.getWidth());
        target.setLocalHeight(photoInfo.getHeight());
        target.setEdited(1);
        saveElement(target);
        // The cursor moves past the used photo, so the next slot of the same order gets the
        // next-ranked photo.
        imagePositions.put(target.getOrderId(), Integer.valueOf(index + 1));
        // Only the first element of type 105 in the item gets the photo's time, formatted with
        // that element's format; the loop returns after it.
        for (ElementRelationInfo textRelationInfo : infos) {
            if (textRelationInfo.getType() == 105) {
                textRelationInfo.setMd5(DateUtils2.formatDateOrDefault(photoInfo.getTime(), textRelationInfo.getFormat()));
                textRelationInfo.setEdited(1);
                saveElement(textRelationInfo);
                return;
            }
        }
    }

    /**
     * Mode 0 only records resource items for encoding; any other mode writes the photo into the
     * element row and saves it. In both cases the first type 105 element in elementRelationInfos
     * gets the photo's time formatted with its own format. A null photo does nothing.
     */
    private final void applyPhotoToElement(ElementRelationInfo target, PhotoInfo photo, ArrayList<AlbumResourceItem> compositeElements, List<ElementRelationInfo> elementRelationInfos, int mode) {
        if (photo == null) {
            return;
        }
        // In mode 0 the resource carries the photo's md5 and path; the row itself is not changed.
        if (mode == 0) {
            compositeElements.add(new AlbumResourceItem(target.getChildElementId(), target.isFullType(), photo.getMd5(), photo.getPath(), 0));
        } else {
            target.setPath(photo.getPath());
            target.setMd5(photo.getMd5());
            target.setLocalWidth(photo.getWidth());
            target.setLocalHeight(photo.getHeight());
            target.setEdited(1);
            saveElement(target);
        }
        for (ElementRelationInfo elementRelationInfo : elementRelationInfos) {
            if (elementRelationInfo.getType() == 105) {
                if (mode == 0) {
                    compositeElements.add(new AlbumResourceItem(elementRelationInfo.getChildElementId(), elementRelationInfo.isFullType(), DateUtils2.formatDateOrDefault(photo.getTime(), elementRelationInfo.getFormat()), null, 0));
                    return;
                } else {
                    elementRelationInfo.setMd5(DateUtils2.formatDateOrDefault(photo.getTime(), elementRelationInfo.getFormat()));
                    elementRelationInfo.setEdited(1);
                    saveElement(elementRelationInfo);
                    return;
                }
            }
        }
    }

    /**
     * Uses the same pick and cursor rule as applyPhotoFromGroup, but touches no rows. It appends a
     * resource for the slot and, for the first type 105 element, one carrying the formatted time.
     */
    private final void collectPhotoElements(HashMap<String, Integer> imagePositions, ElementRelationInfo target, HashMap<String, List<Pair<Float, PhotoInfo>>> photoInfoMap, ArrayList<AlbumResourceItem> compositeElements, List<ElementRelationInfo> elementRelationInfos) {
        List<Pair<Float, PhotoInfo>> groupPhotos = photoInfoMap.get(target.getUserId());
        Integer num = imagePositions.get(target.getOrderId());
        int position = num == null ? 0 : num.intValue();
        if (groupPhotos != null && !groupPhotos.isEmpty()) {
            int index = position >= groupPhotos.size() ? 0 : position;
            Pair<Float, PhotoInfo> pair = groupPhotos.get(index);
            PhotoInfo photoInfo = pair.getSecond();
            // The cursor advances even though nothing is saved yet, which is why autoApplyPhotos
            // resets every cursor before its write pass.
            imagePositions.put(target.getOrderId(), Integer.valueOf(index + 1));
            compositeElements.add(new AlbumResourceItem(target.getChildElementId(), target.isFullType(), photoInfo.getMd5(), photoInfo.getPath(), 0));
            for (ElementRelationInfo textRelationInfo : elementRelationInfos) {
                if (textRelationInfo.getType() == 105) {
                    compositeElements.add(new AlbumResourceItem(textRelationInfo.getChildElementId(), textRelationInfo.isFullType(), DateUtils2.formatDateOrDefault(photoInfo.getTime(), textRelationInfo.getFormat()), null, 0));
                    return;
                }
            }
        }
    }

    /**
     * Fills photo slots by matching photos to slot positions instead of by tag. Each photo's md5
     * maps to the index set from getPhotoIndexes, and groups are ordered by set size, largest
     * first. Items are walked in order. When orderId changes, the order starts with a fresh copy
     * of the sorted groups and an empty blocked set, and countPhotos of the item's userId becomes
     * the position to match. A collect pass and a write pass follow, as in autoApplyPhotos.
     */
    @SuppressLint("CheckResult")
    public final void autoFillPhotos(final List<PhotoInfo> list, final int mode) {
        Observable.fromCallable(new Callable<Unit>() {
            public final void autoFill() {
                int count = 0;
                HashMap<String, HashSet<Integer>> map = new HashMap<String, HashSet<Integer>>();
                // Photos by md5, so a chosen group key can be turned back into its PhotoInfo.
                TreeMap<String, PhotoInfo> treeMap = new TreeMap<String, PhotoInfo>();
                for (PhotoInfo photoInfo : list) {
                    // Photos without md5 are skipped. A later photo with the same md5 replaces the
                    // earlier one in both maps.
                    if (photoInfo.getMd5() == null) {
                        continue;
                    }
                    HashSet<Integer> indexes = ServiceManager.getInstance().getService(CheckAlbumService.class).getPhotoIndexes(photoInfo.getMd5());
                    String md5 = photoInfo.getMd5();
                    map.put(md5, indexes);
                    String md52 = photoInfo.getMd5();
                    treeMap.put(md52, photoInfo);
                }
                Set<Map.Entry<String, HashSet<Integer>>> set = map.entrySet();
                // Larger index sets come first, so photos that fit more positions are tried
                // earlier.
                List<Map.Entry<String, HashSet<Integer>>> sortedEntries = CollectionsKt.sortedWith(set, new GroupSizeComparator<Map.Entry<String, HashSet<Integer>>>());
                // Sized for the entry count, with a minimum of 16; the LinkedHashMap keeps the
                // sorted order for iteration.
                LinkedHashMap<String, HashSet<Integer>> sortedGroups = new LinkedHashMap<String, HashSet<Integer>>(
                        RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(sortedEntries, 10)), 16));
                for (Map.Entry<String, HashSet<Integer>> entry : sortedEntries) {
                    sortedGroups.put(entry.getKey(), entry.getValue());
                }
                HashMap<String, RetainUpdateItem> hashMap = new HashMap<String, RetainUpdateItem>();
                String str = "";
                LinkedHashMap<String, HashSet<Integer>> linkedHashMap = new LinkedHashMap<String, HashSet<Integer>>();
                HashSet<Integer> hashSet = new HashSet<Integer>();
                ArrayList<AlbumResourceItem> list = new ArrayList<AlbumResourceItem>();
                int count2 = 0;
                for (Object obj : getItems()) {
                    if (obj instanceof EditTextItem) {
                        EditTextItem editTextItem = (EditTextItem) obj;
                        // The reset happens only when orderId differs from the previous item's. An
                        // order that appears again after another order therefore starts over with
                        // fresh groups.
                        if (!TextUtils.equals(str, editTextItem.getOrderId())) {
                            String orderId = editTextItem.getOrderId();
                            count2 = ServiceManager.getInstance().getService(CheckAlbumService.class).countPhotos(editTextItem.getUserId());
                            hashSet.clear();
                            linkedHashMap.clear();
                            // A copy is needed because matchPhotoElement removes used groups, and
                            // sortedGroups must stay whole for the next order and for the write
                            // pass.
                            linkedHashMap = new LinkedHashMap<String, HashSet<Integer>>(sortedGroups);
                            str = orderId;
                        }
                        list.clear();
                        for (ElementRelationInfo elementRelationInfo : editTextItem.getElementRelationInfos()) {
                            if (elementRelationInfo.isFullType() && elementRelationInfo.getType() != 2) {
                                if (mode == 4) {
                                    // Mode 0: rows stay unchanged, and resources are only
                                    // collected into list.
                                    matchPhotoElement(0, hashSet, linkedHashMap, count2, treeMap, elementRelationInfo, list, editTextItem);
                                } else if (elementRelationInfo.getEdited() != 1) {
                                    matchPhotoElement(0, hashSet, linkedHashMap, count2, treeMap, elementRelationInfo, list, editTextItem);
                                }
                            }
                        }
                        if (!list.isEmpty()) {
                            String key = editTextItem.getPageInfo().getOrderId() + editTextItem.getPageInfo().getPageId();
                            if (hashMap.containsKey(key)) {
                                RetainUpdateItem retainUpdateItem = hashMap.get(key);
                                if (retainUpdateItem != null) {
                                    retainUpdateItem.getList().addAll(list);
                                }
                            } else {
                                hashMap.put(key, new RetainUpdateItem(editTextItem.getPageInfo(), new ArrayList<AlbumResourceItem>(list)));
                            }
                        }
                    }
                }
                Vector<PageRelationInfo> pages = new Vector<PageRelationInfo>();
                AtomicBoolean atomicBoolean = new AtomicBoolean(true);
                Semaphore semaphore = new Semaphore(10);
                for (RetainUpdateItem retainUpdateItem : hashMap.values()) {
                    semaphore.acquireUninterruptibly();
                    ThreadManager.getInstance().execute(new AutoFillTask(semaphore, retainUpdateItem, atomicBoolean, pages));
                }
                semaphore.acquireUninterruptibly(10);
                if (!atomicBoolean.get()) {
                    Logger2.log("SpeedEditPresenter", "autofill error diff is null");
                    throw new IllegalStateException("autofill error diff is null");
                }
                // Per-order state is cleared so the write pass rebuilds it from scratch and
                // repeats the collect pass's picks.
                hashSet.clear();
                linkedHashMap.clear();
                String str2 = "";
                for (Object obj : getItems()) {
                    if (obj instanceof EditTextItem) {
                        EditTextItem editTextItem = (EditTextItem) obj;
                        if (!TextUtils.equals(str2, editTextItem.getOrderId())) {
                            String orderId = editTextItem.getOrderId();
                            count = ServiceManager.getInstance().getService(CheckAlbumService.class).countPhotos(editTextItem.getUserId());
                            hashSet.clear();
                            linkedHashMap.clear();
                            linkedHashMap = new LinkedHashMap<String, HashSet<Integer>>(sortedGroups);
                            str2 = orderId;
                        }
                        for (ElementRelationInfo elementRelationInfo : editTextItem.getElementRelationInfos()) {
                            if (elementRelationInfo.isFullType() && elementRelationInfo.getType() != 2) {
                                if (mode == 4) {
                                    // Mode 1 writes each pick into the element row and saves it.
                                    // list is passed but gets nothing, because applyPhotoToElement
                                    // adds resources only in mode 0.
                                    matchPhotoElement(1, hashSet, linkedHashMap, count, treeMap, elementRelationInfo, list, editTextItem);
                                } else if (elementRelationInfo.getEdited() != 1) {
                                    matchPhotoElement(1, hashSet, linkedHashMap, count, treeMap, elementRelationInfo, list, editTextItem);
                                }
                            }
                        }
                    }
                }
                AlbumDatabaseManager.INSTANCE.getPageRelationDao().markPagesSynced(pages);
            }

            @Override
            public Unit call() {
                autoFill();
                return Unit.INSTANCE;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Unit>() {
            @Override
            public final void accept(Unit it) {
                SpeedEditView speedEditView = getView();
                if (speedEditView != null) {
                    speedEditView.autoApplySuccess(mode);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                Logger2.log("SpeedEditPresenter", "autofill ----> " + it);
                postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        SpeedEditView speedEditView = getView();
                        if (speedEditView != null) {
                            speedEditView.autoApplyError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Picks one photo group for the element and removes it from photosGroup, so each group is used
     * at most once per order. matchGroup holds the indexes above 2 of the groups already picked
     * for this order. While it is empty, the first group containing floatPlace wins; otherwise the
     * first group that shares no index with it wins. Example: groups A{1,3,5} and B{4}, floatPlace
     * 5, empty matchGroup: A is picked and matchGroup becomes {3,5}; the next call picks B, since
     * 4 is not blocked.
     */
    private final void matchPhotoElement(int mode, HashSet<Integer> matchGroup, LinkedHashMap<String, HashSet<Integer>> photosGroup, int floatPlace, TreeMap<String, PhotoInfo> photoInfoMap, ElementRelationInfo target, ArrayList<AlbumResourceItem> compositeElements, EditTextItem item) {
        if (matchGroup.isEmpty()) {
            for (Map.Entry<String, HashSet<Integer>> entry : photosGroup.entrySet()) {
                if (!entry.getValue().contains(Integer.valueOf(floatPlace))) {
                    continue;
                }
                PhotoInfo photoInfo = photoInfoMap.get(entry.getKey());
                applyPhotoToElement(target, photoInfo, compositeElements, item.getElementRelationInfos(), mode);
                for (Integer it : entry.getValue()) {
                    // Only indexes above 2 block later picks; 0, 1 and 2 never do.
                    if (it > 2) {
                        matchGroup.add(it);
                    }
                }
                // The return right after remove matters: continuing over the entry set after a
                // removal would throw ConcurrentModificationException.
                photosGroup.remove(entry.getKey());
                return;
            }
            // Runs when no candidate above contains floatPlace. With matchGroup empty, no candidate
            // is blocked, so the first remaining one is taken.
            if (matchGroup == null || matchGroup.isEmpty()) {
                for (Map.Entry<String, HashSet<Integer>> entry : photosGroup.entrySet()) {
                    HashSet<Integer> elements = entry.getValue();
                    boolean any = false;
                    Iterator<Integer> iterator = elements.iterator();
                    while (iterator.hasNext()) {
                        if (matchGroup.contains(iterator.next())) {
                            any = true;
                            break;
                        }
                    }
                    if (!any) {
                        PhotoInfo photoInfo = photoInfoMap.get(entry.getKey());
                        applyPhotoToElement(target, photoInfo, compositeElements, item.getElementRelationInfos(), mode);
                        for (Integer it : entry.getValue()) {
                            if (it > 2) {
                                matchGroup.add(it);
                            }
                        }
                        photosGroup.remove(entry.getKey());
                        return;
                    }
                }
                return;
            }
            return;
        }
        // Reached when matchGroup already holds indexes. floatPlace is ignored here, and if every
        // remaining group shares an index with matchGroup the element is left unchanged.
        for (Map.Entry<String, HashSet<Integer>> entry : photosGroup.entrySet()) {
            HashSet<Integer> elements = entry.getValue();
            boolean any = false;
            Iterator<Integer> iterator = elements.iterator();
            while (iterator.hasNext()) {
                if (matchGroup.contains(iterator.next())) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                PhotoInfo photoInfo = photoInfoMap.get(entry.getKey());
                applyPhotoToElement(target, photoInfo, compositeElements, item.getElementRelationInfos(), mode);
                for (Integer groupIndex : entry.getValue()) {
                    if (groupIndex > 2) {
                        matchGroup.add(groupIndex);
                    }
                }
                photosGroup.remove(entry.getKey());
                return;
            }
        }
    }

    /**
     * Turns list rows into screen items on the io scheduler and replaces items on the main thread.
     * A ListDetailTitleItem becomes an EditTitleItem and restarts the image index counter. A
     * ListDetailItem with elements becomes one EditTextItem per elementId group, in first-seen
     * order. At the end, each item's imgCount is set to the number of full-type elements counted
     * for its orderId across the whole list.
     */
    @SuppressLint("CheckResult")
    public final void loadItems(final List<?> list) {
        // Refs let the Callable update these locals. The scale is read from the album only once,
        // for the first detail row that has elements.
        final Ref.BooleanRef booleanRef = new Ref.BooleanRef();
        booleanRef.element = false;
        final Ref.IntRef intRef = new Ref.IntRef();
        intRef.element = 0;
        Observable.fromCallable(new Callable<List<Object>>() {
            @Override
            public final List<Object> call() {
                ArrayList<Object> arrayList = new ArrayList<>();
                HashMap<String, Integer> hashMap = new HashMap<>();
                for (Object next : list) {
                    if (next instanceof ListDetailTitleItem) {
                        ListDetailTitleItem listDetailTitleItem = (ListDetailTitleItem) next;
                        arrayList.add(new EditTitleItem(listDetailTitleItem.getName(), listDetailTitleItem.getPageInfo(), "", null));
                        intRef.element = 0;
                    } else if (next instanceof ListDetailItem) {
                        ListDetailItem listDetailItem = (ListDetailItem) next;
                        Collection elementRelationInfos = listDetailItem.getElementRelationInfos();
                        // Rows without elements produce nothing and do not set the scale.
                        if (elementRelationInfos == null || elementRelationInfos.isEmpty()) {
                            continue;
                        }
                        if (!booleanRef.element) {
                            setScale(dataSource.getAlbumScale(listDetailItem.getAlbumId()));
                            booleanRef.element = true;
                        }
                        LinkedHashMap<Object, List<ElementRelationInfo>> linkedHashMap = new LinkedHashMap<>();
                        for (ElementRelationInfo elementRelationInfo : listDetailItem.getElementRelationInfos()) {
                            if (elementRelationInfo.isFullType()) {
                                // Counts each full-type element, not each group, per orderId over
                                // every row. For example, two full-type elements of one order give
                                // imgCount 2.
                                if (hashMap.containsKey(elementRelationInfo.getOrderId())) {
                                    Integer num = hashMap.get(elementRelationInfo.getOrderId());
                                    if (num != null) {
                                        int intValue = num.intValue();
                                        hashMap.put(elementRelationInfo.getOrderId(), Integer.valueOf(intValue + 1));
                                    }
                                } else {
                                    hashMap.put(elementRelationInfo.getOrderId(), 1);
                                }
                            }
                            // The first element of an elementId is stored as a copy; later ones
                            // are appended as they are. Every element is copied again when the
                            // item is built below.
                            if (linkedHashMap.containsKey(elementRelationInfo.getElementId())) {
                                List<ElementRelationInfo> existingGroup = linkedHashMap.get(elementRelationInfo.getElementId());
                                if (!(existingGroup == null || existingGroup.isEmpty())) {
                                    List<ElementRelationInfo> elementGroup = linkedHashMap.get(elementRelationInfo.getElementId());
                                    if (elementGroup != null) {
                                        elementGroup.add(elementRelationInfo);
                                    }
                                }
                            } else {
                                ArrayList<ElementRelationInfo> arrayList2 = new ArrayList<>();
                                arrayList2.add(new ElementRelationInfo(elementRelationInfo));
                                linkedHashMap.put(elementRelationInfo.getElementId(), arrayList2);
                            }
                        }
                        for (List<ElementRelationInfo> group : linkedHashMap.values()) {
                            ArrayList<ElementRelationInfo> arrayList3 = new ArrayList<>();
                            boolean hasFullType = false;
                            for (ElementRelationInfo elementRelationInfo2 : group) {
                                if (elementRelationInfo2.isFullType()) {
                                    hasFullType = true;
                                }
                                arrayList3.add(new ElementRelationInfo(elementRelationInfo2));
                            }
                            // intRef advances only for groups with a full-type element. For
                            // example, groups full, text, full under one title get imgIndex 0, -1,
                            // 1.
                            EditTextItem editTextItem = new EditTextItem(listDetailItem.getPageName(), listDetailItem.getOrderId(), listDetailItem.getSheetId(), listDetailItem.getAlbumId(), listDetailItem.getUserId(), listDetailItem.getPageInfo(), arrayList3, hasFullType ? intRef.element++ : -1, 0, hasFullType, AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().getUserName(listDetailItem.getOrderId()));
                            arrayList.add(editTextItem);
                        }
                    }
                }
                // Runs after every row is counted, so items from early rows also get the full
                // count for their order.
                for (Object next2 : arrayList) {
                    if (next2 instanceof EditTextItem) {
                        Integer imgCount = hashMap.get(((EditTextItem) next2).getOrderId());
                        if (imgCount != null) {
                            ((EditTextItem) next2).setImgCount(imgCount.intValue());
                        }
                    }
                }
                return arrayList;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<Object>>() {
            @Override
            public final void accept(List<Object> it) {
                // After this swap on the main thread, later auto-fill and save calls see the new
                // rows.
                getItems().clear();
                List<Object> items = getItems();
                items.addAll(it);
                SpeedEditView speedEditView = getView();
                if (speedEditView != null) {
                    speedEditView.loadSuccess(it);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                Logger2.log("SpeedEditPresenter", "load data ----> " + it);
                postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        SpeedEditView speedEditView = getView();
                        if (speedEditView != null) {
                            speedEditView.loadError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Applies a retain mode to the non-full-type elements of the given items; full-type elements
     * are skipped. A first pass picks elements and builds resources per page for encodePage. Mode
     * 2 picks elements with a path, mode 1 those with a path that are unedited with empty md5,
     * mode 4 unedited ones with empty md5, and mode 5 all of them with an empty value. Only if
     * every page encodes does a second pass with the same picks write the rows; other retainMode
     * values pick nothing.
     */
    @SuppressLint("CheckResult")
    public final void saveResources(final List<?> list, final int retainMode) {
        // busy stays true after this call finishes; only setBusy clears it.
        busy = true;
        Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public final Boolean call() {
                HashMap<String, RetainUpdateItem> hashMap = new HashMap<>();
                for (Object obj : list) {
                    if (obj instanceof EditTextItem) {
                        // A fresh list for each item. It is stored directly when its page is new,
                        // so unlike in autoApplyPhotos no copy is taken.
                        ArrayList<AlbumResourceItem> arrayList = new ArrayList<AlbumResourceItem>();
                        EditTextItem editTextItem = (EditTextItem) obj;
                        for (ElementRelationInfo elementRelationInfo : editTextItem.getElementRelationInfos()) {
                            if (elementRelationInfo.isFullType()) {
                                continue;
                            } else if (retainMode == 2) {
                                String path = elementRelationInfo.getPath();
                                if (path == null || path.length() == 0) {
                                    continue;
                                } else {
                                    arrayList.add(new AlbumResourceItem(elementRelationInfo.getChildElementId(), elementRelationInfo.isFullType(), elementRelationInfo.getPath(), null, 0));
                                }
                            } else if (retainMode == 1) {
                                String path2 = elementRelationInfo.getPath();
                                if (path2 == null || path2.length() == 0) {
                                    continue;
                                } else if (elementRelationInfo.getEdited() != 1) {
                                    String md5 = elementRelationInfo.getMd5();
                                    if (md5 == null || md5.length() == 0) {
                                        arrayList.add(new AlbumResourceItem(elementRelationInfo.getChildElementId(), elementRelationInfo.isFullType(), elementRelationInfo.getPath(), null, 0));
                                    }
                                }
                            } else if (retainMode == 4) {
                                if (elementRelationInfo.getEdited() == 1) {
                                    continue;
                                } else {
                                    String md52 = elementRelationInfo.getMd5();
                                    if (md52 == null || md52.length() == 0) {
                                        addElement(arrayList, elementRelationInfo);
                                    }
                                }
                            } else if (retainMode == 5) {
                                arrayList.add(new AlbumResourceItem(elementRelationInfo.getChildElementId(), elementRelationInfo.isFullType(), "", null, 0));
                            }
                        }
                        // Grouped by orderId and pageId, so items of one page share the
                        // RetainUpdateItem built from the first one's page info.
                        String key = editTextItem.getPageInfo().getOrderId() + editTextItem.getPageInfo().getPageId();
                        if (!hashMap.containsKey(key)) {
                            hashMap.put(key, new RetainUpdateItem(editTextItem.getPageInfo(), arrayList));
                        } else {
                            RetainUpdateItem retainUpdateItem = hashMap.get(key);
                            if (retainUpdateItem != null) {
                                retainUpdateItem.getList().addAll(arrayList);
                            }
                        }
                    }
                }
                ArrayList<PageRelationInfo> arrayList2 = new ArrayList<PageRelationInfo>();
                AtomicBoolean atomicBoolean = new AtomicBoolean(true);
                // Pages are encoded one after another on this io thread, not through
                // Semaphore-limited tasks.
                for (RetainUpdateItem retainUpdateItem : hashMap.values()) {
                    String encodePage = AlbumRenderManager.INSTANCE.encodePage(retainUpdateItem.getPageInfo().getAlbumId(), retainUpdateItem.getPageInfo().getUserId(), retainUpdateItem.getPageInfo().getSheetId(), retainUpdateItem.getPageInfo().getPageId(), retainUpdateItem.getList(), retainUpdateItem.getPageInfo().getDiff(), false, -1);
                    if (encodePage == null) {
                        atomicBoolean.set(false);
                    } else {
                        retainUpdateItem.getPageInfo().setDiff(encodePage);
                    }
                    arrayList2.add(retainUpdateItem.getPageInfo());
                }
                // A failed encode writes no element rows and returns false instead of throwing, so
                // loadError is posted and setResourceSuccess(false) follows.
                if (!atomicBoolean.get()) {
                    Logger2.log("SpeedEditPresenter", "setResourceOrRetain error diff is null");
                    postIfViewAlive(new Runnable() {
                        @Override
                        public final void run() {
                            SpeedEditView speedEditView = getView();
                            if (speedEditView != null) {
                                speedEditView.loadError();
                            }
                        }
                    });
                    return false;
                }
                for (Object obj2 : list) {
                    if (obj2 instanceof EditTextItem) {
                        for (ElementRelationInfo elementRelationInfo2 : ((EditTextItem) obj2).getElementRelationInfos()) {
                            if (elementRelationInfo2.isFullType()) {
                                continue;
                            } else if (retainMode == 2) {
                                String path3 = elementRelationInfo2.getPath();
                                if (path3 == null || path3.length() == 0) {
                                    continue;
                                } else {
                                    // Mode 2 copies the path into md5 for every element that has a
                                    // path, even one already edited, matching the resource the
                                    // first pass sent.
                                    elementRelationInfo2.setMd5(elementRelationInfo2.getPath());
                                    elementRelationInfo2.setEdited(1);
                                    saveElement(elementRelationInfo2);
                                }
                            } else if (retainMode == 1) {
                                String path4 = elementRelationInfo2.getPath();
                                if (path4 == null || path4.length() == 0) {
                                    continue;
                                } else if (elementRelationInfo2.getEdited() != 1) {
                                    String md53 = elementRelationInfo2.getMd5();
                                    if (md53 == null || md53.length() == 0) {
                                        elementRelationInfo2.setMd5(elementRelationInfo2.getPath());
                                        elementRelationInfo2.setEdited(1);
                                        saveElement(elementRelationInfo2);
                                    }
                                }
                            } else if (retainMode == 4) {
                                if (elementRelationInfo2.getEdited() == 1) {
                                    continue;
                                } else {
                                    String md54 = elementRelationInfo2.getMd5();
                                    if (md54 == null || md54.length() == 0) {
                                        // Mode 4 marks the element edited but leaves its md5
                                        // empty.
                                        elementRelationInfo2.setEdited(1);
                                        saveElement(elementRelationInfo2);
                                    }
                                }
                            } else if (retainMode == 5) {
                                // Mode 5 clears md5 on every non-full-type element, matching the
                                // empty value sent to encodePage.
                                elementRelationInfo2.setEdited(1);
                                elementRelationInfo2.setMd5("");
                                saveElement(elementRelationInfo2);
                            }
                        }
                    }
                }
                // Runs only after every page has encoded, and after the element saves have been
                // started.
                AlbumDatabaseManager.INSTANCE.getPageRelationDao().markPagesSynced(arrayList2);
                Logger2.log("SpeedEditPresenter", "setResourceOrRetain ");
                return true;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public final void accept(Boolean it) {
                SpeedEditView speedEditView = getView();
                if (speedEditView != null) {
                    speedEditView.setResourceSuccess(it.booleanValue());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                Logger2.log("SpeedEditPresenter", "setResourceOrRetain  error ----> " + it);
                postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        SpeedEditView speedEditView = getView();
                        if (speedEditView != null) {
                            speedEditView.setResourceSuccess(false);
                        }
                    }
                });
            }
        });
    }

    public final void setBusy(boolean value) {
        busy = value;
    }

    public final String getTitle() {
        return name;
    }

    public final void setTitle(String value) {
        name = value;
    }

    public final boolean getEditing() {
        return editing;
    }

    public final List<Object> getItems() {
        return items;
    }

    public final void setEditing(boolean value) {
        editing = value;
    }

    public final float getScale() {
        return scale;
    }

    /**
     * Returns the value stored by setMode, which starts at -1.
     */
    public final int getSelectIndex() {
        return mode;
    }

    public final boolean getBusy() {
        return busy;
    }

    public final boolean getRealtime() {
        return realtime;
    }

    public final String getMFilter() {
        return userId;
    }

    public final void setMode(int value) {
        mode = value;
    }

    public final void setRealtime(boolean value) {
        realtime = value;
    }

    public final void setScale(float value) {
        scale = value;
    }

    public final void setFilter(String value) {
        userId = value;
    }

    /**
     * Each call schedules its own write on the io scheduler and returns at once, so writes from
     * separate calls have no set order. The same object is passed as both task arguments, and null
     * is ignored.
     */
    @SuppressLint("CheckResult")
    public final void saveElement(ElementRelationInfo elementRelationInfo) {
        if (elementRelationInfo != null) {
            Observable.fromCallable(new UpdateElementTask(elementRelationInfo, elementRelationInfo)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }

    /**
     * Persists the page's diff by id on a ThreadManager worker; null is ignored.
     */
    @SuppressLint("CheckResult")
    public final void savePageInfo(PageRelationInfo pageRelationInfo) {
        if (pageRelationInfo != null) {
            ThreadManager.getInstance().execute(new UpdatePageTask(pageRelationInfo));
        }
    }

    /**
     * Both listeners are added only when the relation database is ready. onDestroy checks the same
     * condition before removing them with the same mask 2.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AlbumDatabaseManager albumDatabaseManager = AlbumDatabaseManager.INSTANCE;
        if (albumDatabaseManager.isAlbumRelationReady()) {
            albumDatabaseManager.getElementRelationDao().addChangeListener(2, progressListener);
            albumDatabaseManager.getPageRelationDao().addChangeListener(2, pageInfoListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumDatabaseManager albumDatabaseManager = AlbumDatabaseManager.INSTANCE;
        if (albumDatabaseManager.isAlbumRelationReady()) {
            albumDatabaseManager.getElementRelationDao().removeChangeListener(2, progressListener);
            albumDatabaseManager.getPageRelationDao().removeChangeListener(2, pageInfoListener);
        }
    }
}
