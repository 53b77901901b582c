/*
 * Loads the students of a class for the summary screen and publishes the teacher's written
 * summaries. loadSummary stores the class id, reads relation rows on an IO thread and turns them
 * into entity infos, then asks the timeline service for per-student times. buildSummaryItems
 * merges those times with local group data, sorts the rows and posts them to the view.
 * publishSummary turns each row that has text into a publish task and hands the batch to
 * PublishBridgeManager, reporting success or failure on the main thread.
 */
package com.soldelix.bizteacher.ui.summary;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import app.download.EntityBiz;
import app.statistics.StatisticsUploader;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.bizteacher.model.SummaryItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.uibase.BasePresenter;

import io.reactivex.Observable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SummaryPresenter extends BasePresenter<SummaryView> {
    // 存储相关引用
    private GroupDao storageManager = GroupDataManager.getInstance().getFeatureHelper();
    /**
     * Storage and network helpers are obtained once, when the presenter is constructed.
     */
    private EntityRelationDao entityStore = DataCenter.getAccountStorage().getEntityRelationDao();
    private TimelineService timelineService = RetrofitClient.instance().createApiService(TimelineService.class);
    /**
     * Set in loadSummary and read later by requestNotice and buildSummaryItems on background
     * threads, so loadSummary must run first.
     */
    private String classId;

    /**
     * 构造函数，得到view
     *
     * @param view 约束view
     */
    public SummaryPresenter(SummaryView view) {
        super(view);
    }

    /**
     * 从数据库加载关系数据
     *
     * @param classId 班级id
     * @return 关系列表
     * @throws Exception 异常
     */
    private List loadEntities(String classId) throws Exception {
        // Returns the relations in which the class is entity A; loadSummary maps each one to its
        // entity B id.
        return entityStore.findAllByEntityA(classId);

    }

    /**
     * 实体信息加载完成后请求服务器数据
     *
     * @param list 实体信息列表
     * @throws Exception 任务异常
     */
    private void onEntitiesLoaded(List list) throws Exception {
        requestNotice(list);
    }

    /**
     * 根据服务器返回的时间数据组装SummaryItem列表并排序
     *
     * @param list 实体信息列表
     * @param r    服务器返回数据
     * @throws Exception 异常
     */
    private void buildSummaryItems(List list, TimelineService.SummaryResponse r) throws Exception {
        // A null response ends the load without telling the view of either success or failure.
        if (r == null) return;
        List<SummaryItem> summaryItems = new ArrayList<>();
        for (Object entityInfo : list) {
            SummaryItem summaryItem = new SummaryItem();
            // If several time entries share a uid the last match wins; an entity with no match
            // keeps a time of 0.
            List<TimelineService.SummaryResponse.SummaryTimeItem> l = r.data;
            if (l != null)
                for (TimelineService.SummaryResponse.SummaryTimeItem timeItem : l) {
                    if (timeItem.id.equals(((EntityInfo) entityInfo).getUid())) {
                        summaryItem.setTime(timeItem.t);
                    }
                }
            GroupInfo groupInfo = storageManager.findByUserId(((EntityInfo) entityInfo).getUid());
            List<PhotoFeatureItem> photoFeatureItems = new ArrayList<>();
            if (groupInfo != null) {
                summaryItem.setHeadImg(groupInfo.getCoverPath());
                summaryItem.setGroupId(groupInfo.getGroupId());
            }
            // Index 0 of every photo list is an empty placeholder; publishSummary skips it with
            // subList(1, ...).
            photoFeatureItems.add(0, new PhotoFeatureItem());
            summaryItem.setClassId(classId);
            summaryItem.setChildId(((EntityInfo) entityInfo).getUid());
            summaryItem.setNickName(((EntityInfo) entityInfo).getNickname());
            summaryItem.setPhotoFeatureItems(photoFeatureItems);
            summaryItems.add(summaryItem);
        }
        // Sorts by ascending time, so rows without a timestamp (0) come first, and equal times
        // fall back to Chinese-locale collation of nicknames. For example, times 5, 0, 3 end up
        // ordered 0, 3, 5.
        Collections.sort(summaryItems, (o1, o2) -> {
            if (o1.getTime() > o2.getTime()) {
                return 1;
            }
            if (o2.getTime() > o1.getTime()) {
                return -1;
            }
            if (o1.getTime() == o2.getTime()) {
                return Collator.getInstance(Locale.CHINA).compare(o1.getNickName(), o2.getNickName());
            }
            return 0;
        });
        // This runs on an IO thread, so the result reaches the view through postIfViewAlive.
        postIfViewAlive(() -> notifyLoadSuccess(summaryItems));
    }

    /**
     * 请求失败处理
     *
     * @param throwable 异常信息
     * @throws Exception 异常
     */
    private void onNoticeError(Throwable throwable) throws Exception {
        // Shared error handler for both the local load chain and the server request.
        postIfViewAlive(this::notifyLoadFail);
    }

    /**
     * 成功加载数据回调view层
     *
     * @param summaryItems 数据列表
     */
    private void notifyLoadSuccess(List<SummaryItem> summaryItems) {
        if (getView() != null) {
            getView().onLoadDataSuccess(summaryItems);
        }
    }

    /**
     * 加载失败处理
     */
    private void notifyLoadFail() {
        if (getView() != null) {
            getView().onFail();
        }
    }

    /**
     * 成功发布消息处理
     *
     * @param list 发布结果
     * @throws Exception 异常
     */
    private void notifyPublishSuccess(Boolean list) throws Exception {
        if (getView() != null) {
            getView().onPublishSuccess();
            // The statistics event is sent only while a view is still attached.
            StatisticsUploader.reportUmengEvent("SummaryPublish");
        }
    }

    /**
     * 发布失败处理
     *
     * @param throwable 异常信息
     * @throws Exception 异常
     */
    private void notifyPublishFail(Throwable throwable) throws Exception {
        if (getView() != null) {
            getView().onPublishFail();
        }
    }

    /**
     * 请求服务器数据并与本地实体信息组合成显示所需的列表
     *
     * @param list 本地实体信息
     */
    @SuppressLint("CheckResult")
    private void requestNotice(List<EntityInfo> list) {
        TimelineService.SummaryRequest summaryRequest = new TimelineService.SummaryRequest();
        summaryRequest.c = classId;
        // Both subscribeOn and observeOn use IO, so buildSummaryItems runs off the main thread.
        timelineService.publishNotice(summaryRequest).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(
                r -> buildSummaryItems(list, r),
                this::onNoticeError);
    }

    /**
     * 加载主方法
     *
     * @param classId 班级ID
     */
    @SuppressLint("CheckResult")
    public void loadSummary(String classId) {
        this.classId = classId;
        // Chain: relations, then entity B ids, then entity infos, then the server request; an
        // error at any step ends in onNoticeError.
        Observable.fromCallable(() -> loadEntities(classId))
                .map((List list) -> {
                    List<String> uidList = new ArrayList<>();
                    for (EntityRelation relation : (List<EntityRelation>) list) {
                        uidList.add(relation.getEntityB());
                    }
                    return uidList;
                })
                .flatMap(EntityBiz::loadEntityInfos)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(entityInfoList -> onEntitiesLoaded(entityInfoList), this::onNoticeError);
    }

    /**
     * 为每条有内容的总结生成发布任务并提交
     *
     * @param data 总结列表
     */
    @SuppressLint("CheckResult")
    public void publishSummary(List<SummaryItem> data) {
        Observable.fromCallable(() -> {
            List<PublishTask> publishTasks = new ArrayList<>();
            for (SummaryItem item : data) {
                // A row with empty text produces no task, whatever photos it holds.
                if (TextUtils.isEmpty(item.getContent())) {
                    continue;
                }
                List<PublishResource> resourceList = new ArrayList<>();
                List<PhotoFeatureItem> imageLists = item.getPhotoFeatureItems();
                int type;
                // Skips the placeholder at index 0; each remaining entry supplies its PhotoInfo
                // path, md5 and group ids.
                for (PhotoFeatureItem itemList : imageLists.subList(1, item.getPhotoFeatureItems().size())) {
                    PhotoInfo photoInfo = itemList.getPhotoInfo();
                    PublishResource resource = new PublishResource();
                    resource.setPath(photoInfo.getPath());
                    resource.setMd5(photoInfo.getMd5());
                    resource.setGroupId(new ArrayList<>(itemList.getGroupIds()));
                    resourceList.add(resource);
                }
                // More than one real photo gives type 3, otherwise type 1: a list of size 3 holds
                // two photos and yields 3, while size 2 or 1 yields 1.
                if (imageLists.subList(1, item.getPhotoFeatureItems().size()).size() > 1) {
                    type = 3;
                } else {
                    type = 1;
                }
                PublishTask publishTask = new PublishTask();
                publishTask.setType(type);
                publishTask.setSourceFrom(4);
                publishTask.setClassId(item.getClassId());
                publishTask.setContent(item.getContent());
                publishTask.setStatus(0);
                publishTask.setResources(resourceList);
                // Child ids are set only when the item has one.
                if (!TextUtils.isEmpty(item.getChildId())) {
                    List<String> childIds = Collections.singletonList(item.getChildId());
                    publishTask.setChildIds(childIds);
                }
                publishTasks.add(publishTask);
            }
            // Called on the IO thread even when no task was built; anything thrown here or above
            // reaches notifyPublishFail.
            PublishBridgeManager.getInstance().uploadAndPublish(publishTasks);
            return true;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(list -> {
            notifyPublishSuccess(list);
        }, throwable -> {
            notifyPublishFail(throwable);
        });
    }
}
