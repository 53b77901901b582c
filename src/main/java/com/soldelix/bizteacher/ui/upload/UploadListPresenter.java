/*
 * Loads publish tasks from account storage on the io scheduler, turns each one into an
 * UploadMemoryItem and shows the list on the main thread. listType decides the list: 1 gives
 * unfinished tasks in ascending order, and any other value gives sent tasks by date. Between
 * onCreate and onDestroy the presenter listens for publish store changes and network events, and
 * it updates items and the view as they arrive. When a build finds uids with no stored nickname,
 * it asks EntityBiz for them once and then rebuilds the list without asking again.
 */
package com.soldelix.bizteacher.ui.upload;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.bizgroup.storage.GroupRelationDao;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.bizteacher.ui.upload.adapter.UploadMemoryItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.NetworkStatusEvent;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.uibase.BasePresenter;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;

import app.download.EntityBiz;
import app.data.base.BaseDao;
import app.util.AppUtils;
import app.resource.StringIds;
import app.fentevia.GroupDataManager;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@NBSInstrumented
public class UploadListPresenter extends BasePresenter<UploadListView2> {
    /**
     * 1 selects the unfinished-task list and any other value selects sent tasks; buildItems,
     * deletePublishes and onPublishChanged all branch on it.
     */
    private int listType;
    /**
     * The remove methods swap in a new list instead of editing this one, so a reference handed out
     * earlier by getItems keeps its old contents after a removal, while addItem appends to the
     * current list.
     */
    private List<UploadMemoryItem> items = new ArrayList<>();
    /**
     * Holds the newest load, started from setListType or loadMissingEntities; each of them
     * disposes the previous load before storing its own, so a load that has been replaced never
     * delivers its result.
     */
    private Disposable loadTask;
    private PublishDao publishStore = DataCenter.getAccountStorage().getPublishDao();
    private EntityDao entityStore = DataCenter.getAccountStorage().getEntityDao();
    private EntityRelationDao entityRelationStore = DataCenter.getAccountStorage().getEntityRelationDao();
    private PhotoDao photoStore = StorageManager.getInstance().getPhotoDao();
    /**
     * Kept in one field so the same instance registered in onCreate is the one removed in
     * onDestroy.
     */
    private BaseDao.ChangeListener<Long, PublishTask> publishListener = (operation, id, state) -> onPublishChanged(operation, id, state);

    public UploadListPresenter(UploadListView2 view) {
        super(view);
    }

    public void addItem(UploadMemoryItem item) {
        items.add(item);
    }

    public void deleteItemsAsync(final List<UploadMemoryItem> toBeDeleted) {
        // The delete runs on the io scheduler and its result is dropped; deletePublishes reads
        // listType when it runs, so the type in force then decides whether photo publish marks are
        // reset.
        Observable.fromCallable(() -> deletePublishes(toBeDeleted)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    public List<UploadMemoryItem> getItems() {
        return items;
    }

    /**
     * listType is assigned before the load starts because buildItems reads it. Any earlier
     * loadTask is disposed before being replaced, so loadTask only ever holds the newest
     * load.
     */
    public void setListType(int type) {
        listType = type;
        if (loadTask != null){
            loadTask.dispose();
        }
        loadTask = Observable.fromCallable(() -> loadItemsForList()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(taskList -> displayItems(taskList));
    }

    /**
     * Matches on createTime, which toMemoryItem fills with the task id, and removes only the first
     * match; a copied list replaces items only when something was removed.
     */
    public void removeItemById(long id) {
        List<UploadMemoryItem> newList = new ArrayList(items);
        boolean removed = false;
        Iterator<UploadMemoryItem> iterator = newList.iterator();
        while (iterator.hasNext()) {
            UploadMemoryItem item = iterator.next();
            if (item.getCreateTime() == id) {
                // Removing through the list rather than the iterator is followed straight away by
                // break, so the iterator is never advanced after the change.
                newList.remove(item);
                removed = true;
                break;
            }
        }
        if (removed) {
            items = newList;
        }
    }

    public void removeItem(UploadMemoryItem item) {
        List<UploadMemoryItem> newList = new ArrayList(items);
        // List.remove uses equals, and items is replaced only when an element was actually
        // removed.
        if (newList.remove(item)) {
            items = newList;
        }
    }

    @SuppressLint("CheckResult")
    public void resetPublishes(final List<Long> ids) {
        // Each id gets its state reset and its retry count raised off the main thread; see
        // resetPublishStates.
        Observable.fromCallable(() -> resetPublishStates(ids)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onPublishChanged treats operation 1 as a removal, 2 as a state change with a state code,
        // and the others as a plain change.
        publishStore.registerListener(0, publishListener);
        publishStore.registerListener(2, publishListener);
        publishStore.registerListener(1, publishListener);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        publishStore.unregisterListener(0, publishListener);
        publishStore.unregisterListener(2, publishListener);
        publishStore.unregisterListener(1, publishListener);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkChange(NetworkStatusEvent event) {
        // The view may already be detached when the event arrives, so it is checked before use.
        if (getView() != null) {
            getView().onNetworkUpdate();
        }
    }

    private Boolean deletePublishes(List<UploadMemoryItem> deleteItems) throws Exception {
        // Only the unfinished list touches photo publish marks; for the sent list the loop below
        // just deletes the tasks.
        if (listType == 1) {
            // Unsent tasks: cancel a running upload and reset the publish marks of the task's photos
            for (UploadMemoryItem item : deleteItems) {
                long createTime = item.getCreateTime();
                PublishTask task = publishStore.queryById(createTime);
                if (task != null) {
                    // A task in state 1 is handed to PublishBridgeManager.setDelay with its id
                    // before its marks are reset.
                    if (task.getState() == 1) {
                        PublishBridgeManager.getInstance().setDelay(createTime);
                    }
                    boolean isClassAlbum = false;
                    // A task with upload status 1 and a non-empty owner uid counts as a class
                    // album, which picks the class-publish query and update below instead of the
                    // general ones.
                    if (task.getUploadStatus() == 1 && !TextUtils.isEmpty(task.getOwnerUid())) {
                        isClassAlbum = true;
                    }
                    // Tasks in state 2 keep their marks; only upload statuses 0, 1 and 3 are
                    // reset.
                    if (task.getState() != 2) {
                        int uploadStatus = task.getUploadStatus();
                        if (uploadStatus == 0 || uploadStatus == 1 || uploadStatus == 3) {
                            GroupRelationDao taskStore = GroupDataManager.getInstance().getTaskHelper();
                            List<PublishResource> resources = task.getResources();
                            // A set, so an id found through several resources or groups is updated
                            // once; for example one md5 in groups 5 and 6 contributes the ids from
                            // both lookups.
                            Set<Long> ids = new HashSet();
                            for (PublishResource resource : resources) {
                                String md5 = resource.getMd5();
                                for (int groupId : resource.getGroupId()) {
                                    if (isClassAlbum) {
                                        // Ids whose mark is 2 for this md5 and group are
                                        // collected, and the update below sets them all to 0.
                                        ids.addAll(taskStore.getIdsByMd5GroupClassPublish(md5, groupId, 2));
                                    } else {
                                        ids.addAll(taskStore.getIdsByMd5GroupIsPublish(md5, groupId, 2));
                                    }
                                }
                            }
                            if (isClassAlbum) {
                                taskStore.updateClassPublish(ids, 0);
                            } else {
                                taskStore.updatePublishState(ids, 0);
                            }
                        }
                    }
                }
            }
        }
        // Every given item is deleted by its task id, whatever listType is, once any marks have
        // been reset.
        List<Long> ids2 = new ArrayList();
        for (UploadMemoryItem item : deleteItems) {
            ids2.add(Long.valueOf(item.getCreateTime()));
            Logger2.log("Publish Info delete: ", String.valueOf(item.getCreateTime()));
        }
        publishStore.deleteByIds(ids2);
        return Boolean.valueOf(true);
    }

    /**
     * Runs on the io scheduler, as requestMissingNames sets it; an empty or null result leaves the
     * current list alone, and otherwise the list is rebuilt with buildItems(false), so the rebuild
     * never starts another name request.
     */
    private void loadMissingEntities(List loadedEntities) throws Exception {
        if (!CollectionUtils.isEmpty(loadedEntities)) {
            Disposable disposable = loadTask;
            if (disposable != null) {
                disposable.dispose();
            }
            loadTask = Observable.fromCallable(() -> loadItemsForTask()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(uploadMemoryItems -> displayReloadedItems(uploadMemoryItems));
        }
    }

    private List loadItemsForList() throws Exception {
        // true lets the build ask for names that are missing.
        return buildItems(true);
    }

    private void displayItems(List<UploadMemoryItem> loadedItems) throws Exception {
        if (getView() != null) {
            ((UploadListView2) getView()).showItems(loadedItems);
        }
    }

    /**
     * Only removals change items; the other branches just post view updates. For example,
     * operation 2 with state 64 for a task now in state 2 on list 1 drops the task from items and
     * from the view.
     */
    private void onPublishChanged(int operation, Long oldId, int state) {
        // Operation 1 is handled from the id alone, before any store lookup.
        if (operation == 1) {
            removeItemById(oldId.longValue());
            postIfViewAlive(new Runnable() {
                public void run() {
                    UploadListPresenter.this.removeItemView(oldId);
                }
            });
            return;
        }
        // Other operations re-read the task, and nothing happens if it is no longer stored.
        final PublishTask task = publishStore.queryById(oldId.longValue());
        if (task == null) {
            return;
        }
        // A throwaway set, so uids missing here are not requested.
        UploadMemoryItem item = toMemoryItem(task, new HashSet());
        // Operations other than 2 only refresh the unfinished list.
        if (operation != 2) {
            if (listType == 1) {
                postIfViewAlive(new Runnable() {
                    public void run() {
                        UploadListPresenter.this.updateItemViewAfterChange(item);
                    }
                });
            }
        } else if (state == 64) {
            if (task.getState() == 2) {
                if (listType == 1) {
                    removeItemById(oldId.longValue());
                    postIfViewAlive(new Runnable() {
                        public void run() {
                            UploadListPresenter.this.removeItemViewByPublish(task);
                        }
                    });
                } else {
                    postIfViewAlive(new Runnable() {
                        public void run() {
                            UploadListPresenter.this.updateItemView(item);
                        }
                    });
                }
            } else if (listType == 1) {
                postIfViewAlive(new Runnable() {
                    public void run() {
                        UploadListPresenter.this.insertItemView(item);
                    }
                });
            }
        } else if (listType == 1) {
            postIfViewAlive(new Runnable() {
                public void run() {
                    UploadListPresenter.this.insertItemViewAfterChange(item);
                }
            });
        }
    }

    private void removeItemView(final Long oldId) {
        getView().removeItem(oldId.longValue());
    }

    private void removeItemViewByPublish(final PublishTask task) {
        getView().removeItem(task.getId());
    }

    private void displayReloadedItems(List<UploadMemoryItem> reloadedItems) throws Exception {
        if (getView() != null) {
            ((UploadListView2) getView()).showItems(reloadedItems);
        }
    }

    private void updateItemView(UploadMemoryItem item) {
        getView().addItem(item);
    }

    private void insertItemView(UploadMemoryItem item) {
        getView().updateItem(item);
    }

    private void insertItemViewAfterChange(UploadMemoryItem item) {
        getView().updateItem(item);
    }

    private void updateItemViewAfterChange(UploadMemoryItem item) {
        getView().addItem(item);
    }

    private List loadItemsForTask() throws Exception {
        return buildItems(false);
    }

    private Boolean resetPublishStates(List<Long> ids) throws Exception {
        // Each task goes back to state 0 with its retry count raised by one, for example 2 becomes
        // 3, and bindServiceFromOutside is called once after all the updates.
        for (Long boxedId : ids) {
            long id = boxedId.longValue();
            PublishTask publishTask = publishStore.queryById(id);
            int retryCount = publishTask.getRetryCount();
            publishTask.setState(0);
            publishTask.setRetryCount(retryCount + 1);
            publishStore.updateEntity(publishTask);
        }
        PublishBridgeManager.getInstance().bindServiceFromOutside();
        return Boolean.valueOf(true);
    }

    /**
     * Missing uids are gathered across all tasks into one set, so a single request covers them and
     * duplicates collapse; with showResult false they are gathered but never requested.
     */
    private List<UploadMemoryItem> buildItems(boolean showResult) {
        List<UploadMemoryItem> items = new ArrayList();
        Set<String> missingUids = new HashSet();
        // Unfinished tasks come in ascending order and sent tasks in descending date order.
        List<PublishTask> tasks = listType == 1 ? publishStore.queryUnfinishedAsc() : publishStore.querySentDescByDate();
        for (PublishTask task : tasks) {
            UploadMemoryItem item = toMemoryItem(task, missingUids);
            items.add(item);
        }
        if (showResult && !missingUids.isEmpty()) {
            requestMissingNames(missingUids);
        }
        return items;
    }

    @SuppressLint("CheckResult")
    private void requestMissingNames(Set<String> missingUids) {
        // The result is handled on the io scheduler, where loadMissingEntities starts the rebuild.
        EntityBiz.loadEntityInfos(new ArrayList<String>(missingUids)).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(loadedEntities -> loadMissingEntities(loadedEntities));
    }

    // Uids whose entity info is not stored locally are collected into missingUids
    private UploadMemoryItem toMemoryItem(PublishTask task, Set<String> missingUids) {
        List<PhotoInfo> photoList;
        UploadMemoryItem item = new UploadMemoryItem();
        PhotoInfo info;
        List<PublishResource> resources = task.getResources();
        int type = task.getType();
        // With no resources the photo list is never set on the item.
        if (!CollectionUtils.isEmpty(resources)) {
            photoList = new ArrayList();
            for (PublishResource resource : resources) {
                // Types 7 and 9 build photos only from resources marked as effects, with no store
                // lookup; other types need an md5, use the stored PhotoInfo when there is one, and
                // otherwise build one from the resource path. Resources with an empty md5 are
                // skipped.
                if (type == 7 || type == 9) {
                    if (resource.isEffect()) {
                        info = new PhotoInfo();
                        info.setPath(resource.getPath());
                        info.setMd5(resource.getMd5());
                        photoList.add(info);
                    }
                } else if (!TextUtils.isEmpty(resource.getMd5())) {
                    info = photoStore.findByMd5(resource.getMd5());
                    if (info != null) {
                        photoList.add(info);
                    } else {
                        info = new PhotoInfo();
                        info.setPath(resource.getPath());
                        info.setMd5(resource.getMd5());
                        photoList.add(info);
                    }
                }
            }
            item.setPhotoList(photoList);
        }
        // The owner's nickname goes into thumbUrl and the owner uid into remark; an owner with no
        // stored nickname is recorded as missing instead.
        if (task.getOwnerUid() != null) {
            EntityInfo owner = entityStore.findByUid(task.getOwnerUid());
            if (owner == null || TextUtils.isEmpty(owner.getNickname())) {
                missingUids.add(task.getOwnerUid());
            } else {
                item.setThumbUrl(owner.getNickname());
                item.setRemark(owner.getUid());
            }
        }
        // The relation lookup runs even when the owner uid is null; entityA's nickname becomes
        // memoryName.
        EntityRelation entityRelation = entityRelationStore.findRelationByEntityB(task.getOwnerUid());
        if (!(entityRelation == null || TextUtils.isEmpty(entityRelation.getEntityA()))) {
            EntityInfo memory = entityStore.findByUid(entityRelation.getEntityA());
            if (memory == null || TextUtils.isEmpty(memory.getNickname())) {
                missingUids.add(entityRelation.getEntityA());
            } else {
                item.setMemoryName(memory.getNickname());
            }
        }
        // The first member uid becomes shareUrl, and the known member nicknames are joined with
        // "." into the title; for members a, b and c where only b lacks a nickname, the title is
        // "A.C" and b is recorded as missing.
        if (!CollectionUtils.isEmpty(task.getMemberUids())) {
            item.setShareUrl((String) task.getMemberUids().get(0));
            StringBuilder builder = new StringBuilder();
            int i = 0;
            while (i < task.getMemberUids().size()) {
                String uid = (String) task.getMemberUids().get(i);
                if (!TextUtils.isEmpty(uid)) {
                    EntityInfo memberInfo = entityStore.findByUid(uid);
                    if (memberInfo == null || TextUtils.isEmpty(memberInfo.getNickname())) {
                        missingUids.add(uid);
                    } else if (builder.length() == 0) {
                        builder.append(memberInfo.getNickname());
                    } else {
                        builder.append(".");
                        builder.append(memberInfo.getNickname());
                    }
                }
                i++;
            }
            item.setTitle(builder.toString());
        }
        // Task fields are copied onto the item with the pairings as written; later code reads the
        // title, thumbUrl, memoryName and shareUrl set above.
        item.setCreateTime(task.getId());
        item.setCoverUrl(task.getCoverUrl());
        item.setUploadType(task.getState());
        item.setRetryCount(task.getType());
        item.setUpdateTime(task.getUpdateTime());
        item.setItemType(task.getRetryCount());
        item.setPhotoCount(task.getPhotoCount());
        item.setUploadedCount(task.getUploadStatus());
        item.setSortOrder(task.getSortOrder());
        item.setSubtitle(task.getExtraJson());
        item.setLocalPath(task.getLocalPath());
        StringBuilder memoryBuilder = new StringBuilder();
        PublishAlbumItem publishAlbumItem;
        // Type 8 parses extraJson as an album item; memoryName becomes its title plus a formatted
        // position that counts from one, so index 0 shows as 1, and memoryBuilder holds the title
        // followed by "( owner nickname )".
        if (type == 8) {
            if (!TextUtils.isEmpty(task.getExtraJson())) {
                try {
                    Gson gson = GsonUtils.getGson();
                    String extraJson = task.getExtraJson();
                    publishAlbumItem = (PublishAlbumItem) (!(gson instanceof Gson) ? gson.fromJson(extraJson, PublishAlbumItem.class) : NBSGsonInstrumentation.fromJson(gson, extraJson, PublishAlbumItem.class));
                    if (publishAlbumItem != null) {
                        if (!TextUtils.isEmpty(item.getTitle())) {
                            memoryBuilder.append(item.getTitle());
                            memoryBuilder.append(" ");
                        }
                        if (!TextUtils.isEmpty(item.getThumbUrl())) {
                            memoryBuilder.append("( ");
                            memoryBuilder.append(item.getThumbUrl());
                            memoryBuilder.append(" )");
                        }
                        item.setMemoryName(publishAlbumItem.getTitle() + " " + AppUtils.getFormattedString(StringIds.albumIndexFormat, Integer.valueOf(publishAlbumItem.getIndex() + 1)));
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == 9) {
            // Type 9 uses the first resource's id when that resource has type 1, and otherwise the
            // default title.
            if (!CollectionUtils.isEmpty(resources) && resources.get(0).getType() == 1) {
                memoryBuilder.append(resources.get(0).getResourceId());
            }
            if (memoryBuilder.length() == 0) {
                memoryBuilder.append(AppUtils.getString2(StringIds.defaultTitle));
            }
        } else {
            // Without members the owner nickname and memoryName are joined with "." and given the
            // title prefix; with members the title and owner nickname are joined instead.
            if (TextUtils.isEmpty(item.getShareUrl())) {
                if (!TextUtils.isEmpty(item.getThumbUrl())) {
                    memoryBuilder.append(item.getThumbUrl());
                }
                if (!TextUtils.isEmpty(item.getMemoryName())) {
                    if (TextUtils.isEmpty(item.getThumbUrl())) {
                        memoryBuilder.append(item.getMemoryName());
                    } else {
                        memoryBuilder.append(".");
                        memoryBuilder.append(item.getMemoryName());
                    }
                }
                if (memoryBuilder.length() != 0) {
                    memoryBuilder.insert(0, AppUtils.getString2(StringIds.titlePrefix));
                }
            } else {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    memoryBuilder.append(item.getTitle());
                }
                if (!TextUtils.isEmpty(item.getThumbUrl())) {
                    if (TextUtils.isEmpty(item.getTitle())) {
                        memoryBuilder.append(item.getThumbUrl());
                    } else {
                        memoryBuilder.append(".");
                        memoryBuilder.append(item.getThumbUrl());
                    }
                }
            }
            // An empty name falls back to the secondary title for type 4 with sort order 2, and to
            // the default title otherwise.
            if (memoryBuilder.length() == 0) {
                if (task.getType() == 4 && task.getSortOrder() == 2) {
                    memoryBuilder.append(AppUtils.getString2(StringIds.secondaryTitle));
                } else {
                    memoryBuilder.append(AppUtils.getString2(StringIds.defaultTitle));
                }
            }
        }
        // Upload status 7 keeps the task's stored group name instead of the composed one.
        if (task.getUploadStatus() != 7) {
            item.setGroupName(memoryBuilder.toString());
        } else {
            item.setGroupName(task.getGroupName());
        }
        return item;
    }
}
