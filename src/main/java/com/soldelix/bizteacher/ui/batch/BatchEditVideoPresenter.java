/*
 * Builds descriptions for batch upload items, splits the items into smaller upload groups, and
 * turns them into publish tasks. Each public method runs its work with RxJava on the io scheduler
 * and delivers the result to the view on the Android main thread. The error handlers are empty, so
 * after a failure the view gets no callback. fillDescription, fillDescriptions and
 * loadDescriptions all build the same description: the related entity's nickname, a separator,
 * then the item's own entity nickname. loadDescriptions also splits each item into groups of at
 * most 30 photos or 9 videos before handing them to the view, and publishVideos turns a list of
 * items into at most one publish task per item.
 */
package com.soldelix.bizteacher.ui.batch;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.bizteacher.model.BatchEditVideoItem;
import com.soldelix.bizteacher.model.BatchVideoItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.BasePresenter;

import app.statistics.StatisticsUploader;
import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BatchEditVideoPresenter extends BasePresenter<BatchEditVideoView> {
    private static final String TAG = "BatchEditVideoPresenter";
    /**
     * Entity store of the current account, fetched once when the presenter is built; the Rx
     * methods here query it from the io thread.
     */
    private final EntityDao mEntityStore;

    public BatchEditVideoPresenter(BatchEditVideoView view) {
        super(view);
        mEntityStore = DataCenter.getAccountStorage().getEntityDao();
    }

    /**
     * Sets the item's desc from two lookups keyed by its class id and returns the same instance.
     * With a related entity named A and an own entity named B the result is "A | B". With only B
     * it is "B", with only A it is "A | ", and with neither it is an empty string.
     */
    BatchEditVideoItem fillDescription(BatchEditVideoItem mBatchEditItem) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        EntityInfo parentEntity = mEntityStore.findFirstRelated(mBatchEditItem.getClassId());
        if (parentEntity != null) {
            stringBuilder.append(parentEntity.getNickname());
            stringBuilder.append(" | ");
        }
        EntityInfo entity = mEntityStore.findByUid(mBatchEditItem.getClassId());
        if (entity != null) {
            stringBuilder.append(entity.getNickname());
        }
        mBatchEditItem.setDesc(stringBuilder.toString());
        return mBatchEditItem;
    }

    /**
     * Applies the same lookup as fillDescription to each element in place and returns the input
     * list itself, so the view receives the very objects it passed in.
     */
    List fillDescriptions(List<BatchEditVideoItem> batchEditVideoItems) throws Exception {
        for (BatchEditVideoItem batchEditVideoItem : batchEditVideoItems) {
            StringBuilder stringBuilder = new StringBuilder();
            EntityInfo parentEntity = mEntityStore.findFirstRelated(batchEditVideoItem.getClassId());
            if (parentEntity != null) {
                stringBuilder.append(parentEntity.getNickname());
                stringBuilder.append(" | ");
            }
            EntityInfo entity = mEntityStore.findByUid(batchEditVideoItem.getClassId());
            if (entity != null) {
                stringBuilder.append(entity.getNickname());
            }
            batchEditVideoItem.setDesc(stringBuilder.toString());
        }
        return batchEditVideoItems;
    }

    /**
     * Fills descriptions off the main thread, then hands the whole list to onAddSingleSuccess. The
     * subscription is not kept, so it cannot be cancelled from here.
     */
    @SuppressLint("CheckResult")
    public void addSingleItems(List<BatchEditVideoItem> batchEditVideoItems) {
        Observable.fromCallable(() -> fillDescriptions(batchEditVideoItems))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::notifyAddSingleSuccess, throwable -> {
            });
    }

    /**
     * Single-item counterpart of addSingleItems, reporting through onModifySuccess.
     */
    @SuppressLint("CheckResult")
    public void modifyItem(BatchEditVideoItem mBatchEditItem) {
        Observable.fromCallable(() -> fillDescription(mBatchEditItem))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::notifyModifySuccess, throwable -> {
            });
    }

    private void notifyAddSingleSuccess(List batchEditVideoItem) throws Exception {
        getView().onAddSingleSuccess(batchEditVideoItem);
    }

    private void notifyModifySuccess(BatchEditVideoItem batchEditItem) throws Exception {
        getView().onModifySuccess(batchEditItem);
    }

    /**
     * Fills descriptions, splits every item into photo and video groups, and delivers the groups,
     * newest first, to onPublishSuccess(List).
     */
    @SuppressLint("CheckResult")
    public void loadDescriptions(List<BatchEditVideoItem> batchEditVideoItems) {
        Observable.fromCallable(() -> {
            // The loop runs over a copy, so a later change to the size of the caller's list does
            // not disturb it. The items themselves are shared and get their desc set in place.
            ArrayList<BatchEditVideoItem> batchEditVideoItems1 = new ArrayList<>(batchEditVideoItems);
            // Collects the groups from every source item. Each group's time is stamped when it is
            // copied, so the descending sort puts groups made later first. Groups made in the same
            // millisecond keep their insertion order because Collections.sort is stable.
            List<BatchEditVideoItem> sortedItems = new ArrayList<>();
            for (BatchEditVideoItem batchEditVideoItem : batchEditVideoItems1) {
                StringBuilder stringBuilder = new StringBuilder();
                EntityInfo parentEntity = mEntityStore.findFirstRelated(batchEditVideoItem.getClassId());
                if (parentEntity != null) {
                    stringBuilder.append(parentEntity.getNickname());
                    stringBuilder.append(" | ");
                }
                EntityInfo entity = mEntityStore.findByUid(batchEditVideoItem.getClassId());
                if (entity != null) {
                    stringBuilder.append(entity.getNickname());
                }
                batchEditVideoItem.setDesc(stringBuilder.toString());

                //对数据进行分批 照片按最大30，视频按最大9
                splitIntoBatches(batchEditVideoItem, sortedItems);
            }
            //拆批之后对list倒序
            Collections.sort(sortedItems, (o1, o2) -> Long.compare(o2.getTime(), o1.getTime()));
            return sortedItems;
        })
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::notifyPublishSuccess, throwable -> {
            });
    }

    private void notifyPublishSuccess(List sortedItems) throws Exception {
        getView().onPublishSuccess(sortedItems);
    }

    /**
     * 把大批处理的list拆成小批处理
     */
    private void splitIntoBatches(BatchEditVideoItem sourceItem, List<BatchEditVideoItem> targetList) {
        // Items are partitioned on the photo type alone, and any other type counts as a video. For
        // each source item, its photo groups are appended before its video groups.
        List<BatchVideoItem> photos = new ArrayList<>();
        List<BatchVideoItem> videos = new ArrayList<>();
        for (BatchVideoItem videoItem : sourceItem.getList()) {
            if (videoItem.getPhotoInfo().getType() == PhotoInfo.TYPE_PHOTO) {
                photos.add(videoItem);
            } else {
                videos.add(videoItem);
            }
        }

        // 处理图片的分批
        if (!CollectionUtils.isEmpty(photos)) {
            // Example: 65 photos give ceil(65/30) = 3 groups, covering indexes 0 to 30, 30 to 60
            // and 60 to 65.
            int photoBatches = (int) Math.ceil((double) photos.size() / 30);
            for (int i = 0; i < photoBatches; i++) {
                int start = i * 30;
                int end = Math.min(start + 30, photos.size());
                List<BatchVideoItem> batchPhotos = photos.subList(start, end);
                // subList is a view backed by photos, so it is copied into a new list before being
                // stored in a group.
                addBatchItem(sourceItem, targetList, new ArrayList<>(batchPhotos));
            }
        }

        // 处理视频的分批
        if (!CollectionUtils.isEmpty(videos)) {
            // Example: 20 videos give ceil(20/9) = 3 groups holding 9, 9 and 2 videos.
            int videoBatches = (int) Math.ceil((double) videos.size() / 9);
            for (int i = 0; i < videoBatches; i++) {
                int start = i * 9;
                int end = Math.min(start + 9, videos.size());
                List<BatchVideoItem> batchVideos = videos.subList(start, end);
                addBatchItem(sourceItem, targetList, new ArrayList<>(batchVideos));
            }
        }
    }

    /**
     * Copies the shared fields but stamps the target with the current time instead of the source's
     * time. The media list is set separately by addBatchItem.
     */
    private void copyItemFields(BatchEditVideoItem source, BatchEditVideoItem target) {
        target.setChildId(source.getChildId());
        target.setClass(source.isClass());
        target.setClassId(source.getClassId());
        target.setContent(source.getContent());
        target.setDesc(source.getDesc());
        target.setTitle(source.getTitle());
        target.setTime(System.currentTimeMillis());
        target.setNameItems(source.getNameItems());
        target.setSelectClass(source.getSelectClass());
    }

    private void addBatchItem(BatchEditVideoItem sourceItem, List<BatchEditVideoItem> targetList, List<BatchVideoItem> batchVideos) {
        BatchEditVideoItem newItem = new BatchEditVideoItem();
        copyItemFields(sourceItem, newItem); // 复制其他字段
        newItem.setList(batchVideos);
        targetList.add(newItem);
    }

    /**
     * Builds one publish task per item and hands all of them to the bridge manager in a single
     * call. It then reports success and logs a statistics event with the display options and
     * counts. Every task shares one batch id made from "smartID" and the current time in
     * milliseconds.
     */
    @SuppressLint("CheckResult")
    public void publishVideos(List<BatchEditVideoItem> batchEditItems, int publishType, int photoBackbgroundType, int photoType, int ptotoArrajgement, int videoType) {
        // The counters are updated inside the io-thread callable and read in the main-thread
        // subscriber. They are AtomicInteger holders so the lambdas can capture and change them.
        AtomicInteger classCount = new AtomicInteger();
        AtomicInteger singleChildCount = new AtomicInteger();
        AtomicInteger multiChildCount = new AtomicInteger();
        String batchId = "smartID" + System.currentTimeMillis();
        Observable.fromCallable(() -> {
            List<PublishTask> tasks = new ArrayList<>();
            for (BatchEditVideoItem batchEditItem : batchEditItems) {
                PublishTask task = new PublishTask();
                List<PublishResource> resources = new ArrayList<>();
                for (BatchVideoItem item : batchEditItem.getList()) {
                    String md5 = item.getPhotoInfo().getMd5();
                    // A missing md5 is computed from the file. If the file does not exist, the
                    // entry is logged and left out of the task.
                    if (TextUtils.isEmpty(md5)) {
                        File f = new File(item.getPhotoInfo().getPath());
                        if (!f.exists()) {
                            com.winom.olog.Log.info(TAG, "file not exists path = : " + item.getPhotoInfo().getPath());
                            continue;
                        }
                        md5 = FileUtils.getFileMd5(f);
                    }
                    PublishResource resource = new PublishResource();
                    resource.setPath(item.getPhotoInfo().getPath());
                    resource.setMd5(md5);
                    resources.add(resource);
                }
                // An item whose entries were all left out produces no task and is not counted.
                if (resources.isEmpty()) {
                    continue;
                }
                task.setSourceType(2);
                //如果是图片类型
                task.setType(MediaUtils.isImageFile(resources.get(0).getPath()) ? 3 : 6);
                task.setPublishMode(publishType);
                task.setContent(batchEditItem.getContent());
                task.setClassId(batchEditItem.getClassId());
                task.setResources(resources);
                task.setBatchId(batchId);
                // A class-wide item adds to classCount. Otherwise, an item with exactly one child
                // id adds to singleChildCount, one with more adds to multiChildCount, and one with
                // none adds to neither and gets no child ids.
                if (!batchEditItem.isClass()) {
                    if (!CollectionUtils.isEmpty(batchEditItem.getChildId())) {
                        task.setChildIds(batchEditItem.getChildId());
                        if (batchEditItem.getChildId().size() == 1)
                            singleChildCount.getAndIncrement();
                        else
                            multiChildCount.getAndIncrement();
                    }
                } else {
                    classCount.getAndIncrement();
                }
                tasks.add(task);
            }
            // Called even when tasks is empty, for example when none of the listed files exist.
            PublishBridgeManager.getInstance().uploadAndPublish(tasks);
            return true;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(b -> {
                // The view may be detached by the time the result arrives; then neither the
                // success callback nor the statistics event happens.
                if (getView() != null) {
                    getView().onPublishSuccess();
                    Map<String, String> params = new HashMap();
                    params.put("event", "batch_video_Publish");
                    params.put("value0", batchId);
                    params.put("value1", String.valueOf(photoBackbgroundType));
                    params.put("value2", String.valueOf(photoType));
                    params.put("value3", String.valueOf(ptotoArrajgement));
                    params.put("value4", String.valueOf(videoType));
                    params.put("value5", String.valueOf(classCount.get()));
                    params.put("value6", String.valueOf(singleChildCount.get()));
                    params.put("value7", String.valueOf(multiChildCount.get()));
                    StatisticsUploader.INSTANCE.logParams(params);
                }
            });
    }
}
