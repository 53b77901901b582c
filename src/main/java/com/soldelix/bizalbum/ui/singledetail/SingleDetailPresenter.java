/*
 * Backs the single-detail screen: it loads one child's pages of an album with their ordered
 * elements, turns edited pages into publish tasks, submits the album to the server, and forwards
 * database row changes to the view. Setters fill in the album, child, sheet and order ids before
 * load, commit or submit read them. Each operation does its database or network work on the RxJava
 * io scheduler and checks that a view is still attached before calling it. onCreate and onDestroy
 * register and remove the two change listeners as a pair.
 */
package com.soldelix.bizalbum.ui.singledetail;

import android.annotation.SuppressLint;

import album.api.AlbumApi;
import app.album.check.PublishUserCallback;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationDao;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.data.base.BaseDao;
import app.service.ServiceManager;
import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import kotlin.collections.CollectionsKt;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class SingleDetailPresenter extends BasePresenter<SingleDetailView> {

    private String childId;
    private String orderId;
    private String sheetId;
    private String albumId;
    /**
     * Only stored and returned here; load does not touch it.
     */
    private int pageCount;
    /**
     * Set by load to the number of pages read, on the io thread.
     */
    private int loadedCount;
    /**
     * Set true when commit starts; the commit failure handler and the setter are the only places
     * that clear it.
     */
    private boolean committing;

    /**
     * Starts empty, so getAlbumName before the first load returns an empty string; load overwrites
     * it from the album table on the io thread.
     */
    private String albumName = "";

    /**
     * Registered for action 2 on the element table in onCreate; it needs this presenter to post
     * view updates.
     */
    private final BaseDao.ChangeListener<Long, ElementRelationInfo> elementListener = new ElementListener<>(this);

    public SingleDetailPresenter(SingleDetailView singleDetailView) {
        super(singleDetailView);
    }

    public String getChildId() {
        return childId;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getLoadedCount() {
        return loadedCount;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getAlbumId() {
        return albumId;
    }

    public boolean isCommitting() {
        return committing;
    }

    public void setSheetId(String sheetId) {
        this.sheetId = sheetId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setCommitting(boolean committing) {
        this.committing = committing;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setLoadedCount(int loadedCount) {
        this.loadedCount = loadedCount;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }


    /**
     * Reads one child's pages for the album and sheet, each with its elements in page order, and
     * hands them to loadSuccess. Returns without any callback when the sheet, child or album id is
     * unset.
     */
    @SuppressLint("CheckResult")
    public void load() {
        if (sheetId == null || childId == null || albumId == null) {
            return;
        }
        // Copies taken on the calling thread, so the background query uses the ids as they were
        // when load was called even if setters run meanwhile.
        final String albumId = this.albumId;
        final String childId = this.childId;
        final String sheetId = this.sheetId;

        Observable.fromCallable(new Callable<List<SingleDetailItem>>() {
            @Override
            public List<SingleDetailItem> call() throws Exception {
                List<SingleDetailItem> infos = new ArrayList<>();
                albumName = AlbumDatabaseManager.INSTANCE.getAlbumDao().getAlbumName(albumId);
                PageRelationDao pageDao = AlbumDatabaseManager.INSTANCE.getPageRelationDao();
                ElementRelationDao elementDao = AlbumDatabaseManager.INSTANCE.getElementRelationDao();
                List<PageRelationInfo> pageInfos = pageDao.findByOrderUserAlbum(albumId, childId, sheetId);
                for (PageRelationInfo pageInfo : pageInfos) {
                    // One item per page; position is always 0 here and the ids come from the page
                    // row, except the child id, which is the requested one.
                    SingleDetailItem item = new SingleDetailItem();
                    item.setPageInfo(pageInfo);
                    item.setPosition(0);
                    item.setOrderId(pageInfo.getOrderId());
                    item.setSheetId(pageInfo.getSheetId());
                    item.setAlbumId(pageInfo.getAlbumId());
                    item.setChildId(childId);
                    item.setPageName(pageInfo.getName());
                    // Element query keyed by the requested album and child plus this page's album,
                    // sheet and page ids.
                    List<ElementRelationInfo> elementInfos = elementDao.findOrderedByPage(albumId, childId, pageInfo.getAlbumId(), pageInfo.getSheetId(), pageInfo.getPageId());
                    item.setElementRelationInfos(elementInfos);
                    infos.add(item);
                }
                // Counts pages, not elements.
                loadedCount = infos.size();

                return infos;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<SingleDetailItem>>() {
                    @Override
                    public void accept(List<SingleDetailItem> infos) {
                        if (getView() != null) {
                            getView().loadSuccess(infos);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        Logger2.error("SingleDetailPresenter", "load data ----> " + e);
                        // Unlike the success path, loadError goes through postIfViewAlive and
                        // checks the view again when it runs.
                        postIfViewAlive(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() != null) {
                                    getView().loadError();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Builds one PublishTask per page that has a page row and a nonzero state, hands all tasks to
     * the PublishUserCallback service, then marks those pages unsynced, all on the io thread.
     * committing stays true after success.
     */
    @SuppressLint("CheckResult")
    public void commit(final List<? extends SingleDetailItem> items) {
        committing = true;
        // Collects exactly the pages that produced a task, so the unsynced marking matches the
        // published set.
        final ArrayList<PageRelationInfo> pageInfos = new ArrayList<>();
        Observable.fromCallable(new Callable<ArrayList<PublishTask>>() {
            @Override
            public ArrayList<PublishTask> call() {
                ArrayList<PublishTask> resources = new ArrayList<>();
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    // Counts every edited element of the page, including ones that yield no
                    // resource.
                    int newActionPageCount = 0;
                    final SingleDetailItem item = items.get(i);
                    if (item.getPageInfo() == null) {
                        Logger2.warn("SingleDetailPresenter", "commit page ==null ");
                        continue;
                    }
                    if (item.getPageInfo().getState() == 0) {
                        continue;
                    }
                    // This local shadows the items argument only from here to the end of the
                    // iteration, so the items.get call above still reads the argument.
                    ArrayList<PublishResource> items = new ArrayList<>();
                    for (ElementRelationInfo elementInfo : item.getElementRelationInfos()) {
                        // Only edited elements count; among them only full-type ones become
                        // resources, and a full-type one is dropped when both its path and md5 are
                        // empty, yet it stays in the count.
                        if (elementInfo.getEdited() != 0) {
                            newActionPageCount++;
                            if (!elementInfo.isFullType()) {
                                continue;
                            }
                            PublishResource resource = new PublishResource();
                            if (elementInfo.isFullType()) {
                                // skip only when both the path and the md5 are missing
                                if ((elementInfo.getPath() == null || elementInfo.getPath().length() == 0)
                                        && (elementInfo.getMd5() == null || elementInfo.getMd5().length() == 0)) {
                                    continue;
                                }
                                resource.setPath(elementInfo.getPath());
                            }
                            // Reached only for full-type elements, so effect is always true and
                            // the path has been set.
                            resource.setEffect(elementInfo.isFullType());
                            resource.setChildElementId(elementInfo.getChildElementId());
                            resource.setMd5(elementInfo.getMd5());
                            items.add(resource);
                        }
                    }
                    pageInfos.add(item.getPageInfo());
                    PublishTask task = new PublishTask();
                    task.setType(8);
                    task.setResources(items);
                    task.setPubKind(10);
                    task.setSortIndex(0);
                    // Uses the presenter's order id read at run time, not the item's own order id.
                    task.setOrderId(orderId);
                    // Each task targets only the child of its item.
                    task.setChildIds(CollectionsKt.listOf(item.getChildId()));
                    float pageRate = newActionPageCount; // 单个元素占比，考虑到分母为0的情况，放到后面去乘
                    // Percentage of edited elements: 3 edited out of 12 gives 3 / 12 * 100 = 25.0.
                    // With an empty element list the count is 0, so the rate stays 0 and no
                    // division happens.
                    if (item.getElementRelationInfos() != null && !item.getElementRelationInfos().isEmpty()) {
                        pageRate = (newActionPageCount / (float) item.getElementRelationInfos().size()) * 100;
                    }
                    PublishAlbumItem publishAlbumItem = new PublishAlbumItem(
                            item.getPageName(),
                            item.getPageInfo().getAlbumIndex(),
                            item.getOrderId(),
                            item.getSheetId(),
                            item.getAlbumId(),
                            item.getPageInfo().getPageId(),
                            item.getPageInfo().getWidth(),
                            item.getPageInfo().getHeight(),
                            item.getPageInfo().getDiff(),
                            item.getPageInfo().getVersion(),
                            pageRate, null, null);
                    // The page description travels as Gson JSON in the task content.
                    task.setContent(GsonUtils.getGson().toJson(publishAlbumItem));
                    resources.add(task);
                }
                // Publishing is handed off before pages are marked; if either call throws, the
                // error consumer runs and clears committing.
                ServiceManager.getInstance().getService(PublishUserCallback.class).onUsersPublished(resources);
                AlbumDatabaseManager.INSTANCE.getPageRelationDao().markPagesUnsynced(pageInfos);
                return resources;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<PublishTask>>() {
                    @Override
                    public void accept(ArrayList<PublishTask> items) {
                        if (getView() != null) {
                            getView().commitSuccess(items);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        committing = false;
                        if (getView() != null) {
                            getView().commitError();
                        }
                        Logger2.error("SingleDetailPresenter", "commit ----> " + e);
                    }
                });
    }

    /**
     * Registers both change listeners for action 2, only when the album relation tables report
     * ready.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        AlbumDatabaseManager db = AlbumDatabaseManager.INSTANCE;
        if (db.isAlbumRelationReady()) {
            db.getElementRelationDao().addListener(2, elementListener);
            db.getPageRelationDao().addListener(2, pageListener);
        }
    }

    /**
     * Removes the same two listeners under the same readiness check, so the database stops calling
     * into this presenter once it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        AlbumDatabaseManager db = AlbumDatabaseManager.INSTANCE;
        if (db.isAlbumRelationReady()) {
            db.getElementRelationDao().removeListener(2, elementListener);
            db.getPageRelationDao().removeListener(2, pageListener);
        }
    }

    /**
     * Initialised before the constructor body like the other fields, so it exists when onCreate
     * registers it. On action 2 it looks up the changed page row and posts it to updateSuccess;
     * unlike ElementListener, it posts even when the lookup returns null.
     */
    private final BaseDao.ChangeListener<Long, PageRelationInfo> pageListener = new BaseDao.ChangeListener<Long, PageRelationInfo>() {
        @Override
        public final void onChanged(int action, Long rowId, int count) {
            if (action == 2) {
                final PageRelationInfo pageInfo = AlbumDatabaseManager.INSTANCE.getPageRelationDao().findByRowId(rowId);
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            getView().updateSuccess(pageInfo);
                        }
                    }
                });
            }
        }
    };

    /**
     * Submits this album for the current order and child to the server with a blocking call on the
     * io thread and reports the outcome through submitFinish.
     */
    @SuppressLint("CheckResult")
    public void submit() {
        Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ArrayList<String> albumIds = new ArrayList<>();
                List<String> childIds = new ArrayList<>();
                albumIds.add(albumId);
                childIds.add(childId);
                // Stays null when the request throws, which is then reported as false just like a
                // nonzero errCode.
                BaseResponse resp = null;
                try {
                    AlbumApi service = RetrofitClient.instance().createApiService(AlbumApi.class);
                    resp = (BaseResponse) service.submitAlbums(new AlbumApi.SubmitAlbumsItem(albumIds, orderId, childIds)).blockingFirst();
                } catch (Exception e) {
                    Logger2.error("UpdateRecordPresenter", "fail", e);
                }
                // On errCode 0 each submitted album's order row is set to state 3 before reporting
                // true.
                if (resp != null && resp.errCode == 0) {
                    for (String id : albumIds) {
                        AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().updateState(id, 3);
                    }
                    return true;
                }
                return false;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean b) throws Exception {
                        if (getView() != null) {
                            getView().submitFinish(b);
                        }
                    }
                });
    }
}
