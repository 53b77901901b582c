/*
 * Presenter for a screen that lists one child's pages of a grow album, publishes the edited pages
 * as a publish task, and submits the album to the server. Callers set albumId, childId,
 * localAlbumId and userId before calling loadData, commitAlbum or submitAlbum, because each of
 * these reads them. loadData does nothing while any of its three ids is null. onCreate registers
 * three database change listeners and onDestroy removes them; these listeners push element and
 * page updates to the view and trigger a full reload when the album row for localAlbumId changes.
 * Database and network work runs off the main thread, and each view callback first checks for a
 * null view.
 */
package com.soldelix.growalbum.ui.singlework;

import android.annotation.SuppressLint;

import com.google.gson.Gson;
import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.bizgroup.model.PublishListAlbumItem;
import com.soldelix.growalbum.model.AlbumDataItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.winom.olog.Logger2;

import app.album.check.PublishUserCallback;
import album.storage.AlbumChildInfo;
import album.storage.ElementRelationDao;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.data.base.BaseDao;
import app.album.db.AlbumDatabaseManager;
import app.album.render.WordScriptCache;
import album.batch.AlbumUtils;
import album.batch.AlbumZipUtils;
import app.service.ServiceManager;

import io.reactivex.Observable;

import kotlin.collections.CollectionsKt;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public final class SingleWorkPresenter extends BasePresenter<SingleWorkView> {

    /**
     * Server album id used for the page query. commitAlbum moves the local rows to a new id and
     * stores that id here, and albumListener overwrites it from the album row.
     */
    private String albumId;

    /**
     * Child whose pages are listed. It is also the single entry in both the publish task's child
     * list and the submit request.
     */
    private String childId;

    /**
     * Owner written into the publish task and sent by submitAlbum. If it is null, the check inside
     * submitAlbum's try block throws, and the submit reports false.
     */
    private String userId;

    /**
     * Commit-in-progress flag. Within this class it is only cleared, on the commit error path, and
     * this happens just before the view hears commitError.
     */
    private boolean submitting;

    private int position;

    /**
     * Grid column count exposed to the view; it stays 4 unless a caller sets another value.
     */
    private int spanCount = 4;

    /**
     * Number of items built by the last loadData. It is set on the background thread before the
     * list reaches the view.
     */
    private int pageCount;

    /**
     * Child name taken from the album table during loadData; it stays empty until the first load.
     */
    private String title = "";

    /**
     * Local order id of the album. It is the order key for every database query here and the value
     * albumListener compares changed rows against.
     */
    private String localAlbumId;

    private final BaseDao.ChangeListener<Long, ElementRelationInfo> elementListener = new ElementListener<>(this);

    /**
     * On change kind 2, reloads the page by its row id and passes it to updateSuccess while the
     * view is alive. The lookup runs on the thread that fired the event; only the view call is
     * posted.
     */
    private final BaseDao.ChangeListener<Long, PageRelationInfo> pageListener = new BaseDao.ChangeListener<Long, PageRelationInfo>() {
        @Override
        public void onChanged(int i, Long localId, int refreshFlag) {
            if (i == 2) {
                PageRelationInfo pageInfo = AlbumDatabaseManager.INSTANCE.getPageDao().findByRowId(localId);
                SingleWorkPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        SingleWorkView view = SingleWorkPresenter.this.getView();
                        if (view != null) {
                            view.updateSuccess(pageInfo);
                        }
                    }
                });
            }
        }
    };

    /**
     * Reacts to every change kind. If the changed album row exists and its order id equals
     * localAlbumId, this listener adopts that row's album id and calls loadData, so the page query
     * uses the row's current id.
     */
    private final BaseDao.ChangeListener<String, AlbumChildInfo> albumListener  = new BaseDao.ChangeListener<String, AlbumChildInfo>() {
        @Override
        public void onChanged(int i, String localId, int refreshFlag) {
            AlbumChildInfo info = AlbumDatabaseManager.INSTANCE.getAlbumDao().findByOrderId(localId);
            if (info != null && localId != null && localId.equals(SingleWorkPresenter.this.getLocalAlbumId())) {
                SingleWorkPresenter.this.setAlbumId(info.getAlbumId());
                SingleWorkPresenter.this.loadData();
            }
        }
    };

    public SingleWorkPresenter(SingleWorkView view) {
        super(view);
    }

    /**
     * Static entry point used by the background runnable and the exception callback in
     * commitAlbum; it only forwards to handleCommitError.
     */
    public static final void dispatchCommitError(SingleWorkPresenter singleWorkPresenter) {
        singleWorkPresenter.handleCommitError();
    }

    /**
     * Clears submitting before calling commitError inside the same posted runnable, so the flag is
     * already false when the view reacts.
     */
    private void handleCommitError() {
        postIfViewAlive(new Runnable() {
            @Override
            public final void run() {
                SingleWorkPresenter.this.setSubmitting(false);
                SingleWorkView view = SingleWorkPresenter.this.getView();
                if (view != null) {
                    view.commitError();
                }
            }
        });
    }

    /**
     * Runs on a ThreadManager worker. It builds a publish task from the edited pages in list,
     * hands the task to the publish callback, and then moves the local rows to the resulting album
     * id. Exceptions thrown inside reach the ExceptionCallback below, which reports commitError.
     * The view receives commitSuccess(false) when no page qualifies and commitSuccess(true) after
     * the hand-off.
     */
    @SuppressLint("CheckResult")
    public final void commitAlbum(List<? extends SingleDetailItem> list) {
        // Pages that were included in the task; after the hand-off they are passed to
        // markPagesUnsynced.
        final ArrayList<PageRelationInfo> deletedPages = new ArrayList<>();
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // Packs the local album into a payload with an md5. A missing payload or an empty
                // md5 ends the commit with commitError, and the else branch then skips all further
                // work.
                AlbumDataItem albumData = AlbumZipUtils.INSTANCE.createAlbumData(SingleWorkPresenter.this.getLocalAlbumId(), SingleWorkPresenter.this.getAlbumId());
                final ArrayList<String> albumIds = new ArrayList<>();
                if (albumData.getData() == null || albumData.getMd5() == null || albumData.getMd5().length() == 0) {
                    SingleWorkPresenter.dispatchCommitError(SingleWorkPresenter.this);
                    Logger2.i("SingleWorkPresenter", "album is null");
                }
                else {
                    // When the album itself was modified, ids are fetched with queryAlbumIds(1).
                    // The first id becomes the target for every page, and an empty result aborts
                    // with commitError.
                    if (albumData.isHasModifyAlbum()) {
                        albumIds.addAll(AlbumZipUtils.INSTANCE.queryAlbumIds(1));
                        if (albumIds.isEmpty()) {
                            SingleWorkPresenter.dispatchCommitError(SingleWorkPresenter.this);
                            Logger2.i("SingleWorkPresenter", "albumIds is null");
                            return;
                        }
                    }
                    // Word scripts of edited non-full elements, kept without duplicates. They are
                    // deleted from the cache once the task has been handed off.
                    final ArrayList<String> deletedWords = new ArrayList<>();
                    final ArrayList<PublishAlbumItem> publishAlbumList = new ArrayList<>();
                    final int listCount = list.size();
                    for (int i = 0; i < listCount; ++i) {
                        SingleDetailItem pageDetail = list.get(i);
                        // Pages with no page info, or with state 0, are left out of both the task
                        // and deletedPages.
                        if (pageDetail.getPageInfo() == null || pageDetail.getPageInfo().getState() == 0) {
                            continue;
                        }
                        // Counts the edited elements and later becomes a percentage; it is a float
                        // so that the division keeps its fraction.
                        float editedElementCount = 0;
                        ArrayList<PublishResource> pageResources = new ArrayList<>();
                        for (ElementRelationInfo element : pageDetail.getElementRelationInfos()) {
                            if (element.getEdited() == 0) {
                                continue;
                            }
                            ++editedElementCount;
                            // Edited elements that are not full type add no resource. They only
                            // contribute their cached word script, and only when that script is
                            // non-empty.
                            if (!element.isFullType()) {
                                String script = WordScriptCache.instance.get(element.getOrderId(), element.getPageId(), element.getChildElementId());
                                if (script != null && script.length() != 0) {
                                    if (!deletedWords.contains(script)) {
                                        deletedWords.add(script);
                                    }
                                }
                                continue;
                            }
                            PublishResource resource = new PublishResource();
                            if (element.isFullType()) {
                                // skip only elements that have neither a path nor an md5
                                if ((element.getPath() == null || element.getPath().length() == 0)
                                        && (element.getMd5() == null || element.getMd5().length() == 0)) {
                                    continue;
                                }
                                resource.setPath(element.getPath());
                            }
                            resource.setEffect(element.isFullType());
                            resource.setChildElementId(element.getChildElementId());
                            resource.setMd5(element.getMd5());
                            pageResources.add(resource);
                        }
                        // The page is recorded even when none of its elements produced a resource.
                        deletedPages.add(pageDetail.getPageInfo());
                        // Converts the count into the percentage of this page's elements that were
                        // edited. For example, 3 edited out of 12 elements gives 3 / 12 * 100 =
                        // 25.0. The divisor counts every element, including unedited ones and
                        // full-type ones skipped for lacking both path and md5.
                        if (((pageDetail.getElementRelationInfos() != null) && !pageDetail.getElementRelationInfos().isEmpty())) {
                            editedElementCount = editedElementCount / pageDetail.getElementRelationInfos().size() * 100;
                        }
                        // 4096 is the default-argument mask for the trailing parameter
                        publishAlbumList.add(
                                new PublishAlbumItem(pageDetail.getPageName(), pageDetail.getPageInfo().getAlbumIndex(),
                                pageDetail.getOrderId(), pageDetail.getSheetId(), pageDetail.getAlbumId(),
                                pageDetail.getPageInfo().getPageId(), pageDetail.getPageInfo().getWidth(),
                                pageDetail.getPageInfo().getHeight(), pageDetail.getPageInfo().getDiff(),
                                pageDetail.getPageInfo().getVersion(), editedElementCount, pageResources, ""));
                    }
                    // When no page qualified, nothing is published and no rows are moved; the view
                    // hears commitSuccess(false) rather than an error.
                    if (publishAlbumList.isEmpty()) {
                        Logger2.i("SingleWorkPresenter", "publishAlbumList is null");
                        SingleWorkPresenter.this.postIfViewAlive(new Runnable() {
                            @Override
                            public final void run() {
                                SingleWorkView view = SingleWorkPresenter.this.getView();
                                if (view != null) {
                                    view.commitSuccess(false);
                                }
                            }
                        });
                    }
                    else {
                        // The task uses fixed type, subtype and status values and the grow-album
                        // smart id. Its content is the JSON of the page list together with the
                        // album payload.
                        final PublishTask task = new PublishTask();
                        task.setType(10);
                        task.setSubType(12);
                        task.setStatus(0);
                        task.setUserId(SingleWorkPresenter.this.getUserId());
                        task.setSmartId("smart_id_grow_album");
                        task.setChildIds(CollectionsKt.listOf(SingleWorkPresenter.this.getChildId()));
                        // Target album id: the current one, or the freshly queried id when the
                        // album was modified.
                        String currentAlbumId = SingleWorkPresenter.this.getAlbumId();
                        if (albumData.isHasModifyAlbum()) {
                            currentAlbumId = albumIds.get(0);
                        }
                        // Every item in list is repointed to the target id, including pages
                        // skipped above. A null target becomes an empty string on the page info
                        // but stays null on the item itself.
                        for (SingleDetailItem item: list) {
                            item.setAlbumId(currentAlbumId);
                            if (item.getPageInfo() != null) item.getPageInfo().setAlbumId(currentAlbumId == null ? "" : currentAlbumId);
                        }
                        Gson gson = GsonUtils.getGson();
                        // Carries both the old album id and the target id, along with the local
                        // id, the payload md5 and the image quality configured for the local
                        // album.
                        PublishListAlbumItem listAlbumItem =
                                new PublishListAlbumItem(publishAlbumList, albumData.getData(),
                                SingleWorkPresenter.this.getAlbumId(), currentAlbumId,
                                SingleWorkPresenter.this.getLocalAlbumId(), albumData.getMd5(),
                                AlbumUtils.getImageQuality(SingleWorkPresenter.this.getLocalAlbumId()));
                        task.setContent(!(gson instanceof Gson) ? gson.toJson(listAlbumItem) : NBSGsonInstrumentation.toJson(gson, listAlbumItem));

                        // Hands the single task to the registered PublishUserCallback service,
                        // before any local row is rewritten.
                        ServiceManager.getInstance().getService(PublishUserCallback.class).onUsersPublished(CollectionsKt.listOf(task));

                        // Pages, elements and the album row under localAlbumId are moved from the
                        // old id to the target id. These calls must run before setAlbumId, because
                        // they read the old id through getAlbumId.
                        AlbumDatabaseManager database = AlbumDatabaseManager.INSTANCE;
                        database.getPageDao().reassignAlbum(currentAlbumId, SingleWorkPresenter.this.getAlbumId(), SingleWorkPresenter.this.getLocalAlbumId());
                        database.getElementDao().replaceAlbumId(currentAlbumId, SingleWorkPresenter.this.getAlbumId(), SingleWorkPresenter.this.getLocalAlbumId());
                        database.getAlbumDao().reassignAlbum(currentAlbumId, SingleWorkPresenter.this.getAlbumId(), SingleWorkPresenter.this.getLocalAlbumId());

                        // From this point on, loadData queries by the target id.
                        SingleWorkPresenter.this.setAlbumId(currentAlbumId);
                        if (!deletedPages.isEmpty()) {
                            database.getPageDao().markPagesUnsynced(deletedPages);
                        }
                        // Called with the collected scripts, which may be an empty list.
                        WordScriptCache.instance.deleteWordRecords(deletedWords);
                        SingleWorkPresenter.this.postIfViewAlive(new Runnable() {
                            @Override
                            public final void run() {
                                SingleWorkView view = SingleWorkPresenter.this.getView();
                                if (view != null) {
                                    view.commitSuccess(true);
                                }
                            }
                        });
                    }
                }
            }
        }, new ThreadManager.ExceptionCallback() {
            // Any exception from the worker ends in commitError, which also clears submitting.
            @Override
            public final void onError(Exception ex) {
                SingleWorkPresenter.dispatchCommitError(SingleWorkPresenter.this);
                Logger2.w("SingleWorkPresenter", "commit ----> " + ex);
            }
        });
    }

    public final String getAlbumId() {
        return albumId;
    }

    public final String getChildId() {
        return childId;
    }

    public final String getUserId() {
        return userId;
    }

    public final int getPosition() {
        return position;
    }

    public final int getSpanCount() {
        return spanCount;
    }

    public final int getPageCount() {
        return pageCount;
    }

    public final String getTitle() {
        return title;
    }

    public final String getLocalAlbumId() {
        return localAlbumId;
    }

    public final boolean isSubmitting() {
        return submitting;
    }

    /**
     * Reads pages and elements for the current order, child and album on the io scheduler, then
     * delivers them to loadSuccess on the main thread. Errors are logged and reported through
     * loadError.
     */
    @SuppressLint("CheckResult")
    public final void loadData() {
        if (albumId != null && childId != null && localAlbumId != null) {
            // The ids are copied into locals, so the background callable works with the values
            // present at call time even if the fields change while it runs.
            String childId = this.childId;
            Intrinsics.checkNotNull(childId);
            String localId = this.localAlbumId;
            Intrinsics.checkNotNull(localId);
            final String albumUserId = this.albumId;
            Intrinsics.checkNotNull(albumUserId);
            Observable.fromCallable(new Callable<List<SingleDetailItem>>() {
                @Override
                public final List<SingleDetailItem> call() {
                    List<SingleDetailItem> infos = new ArrayList<>();
                    // The title is set on the background thread, before the list is delivered.
                    SingleWorkPresenter.this.setTitle(AlbumDatabaseManager.INSTANCE.getAlbumDao().getChildName(localId));
                    PageRelationDao pageDao = AlbumDatabaseManager.INSTANCE.getPageDao();
                    ElementRelationDao orderElementDao = AlbumDatabaseManager.INSTANCE.getElementDao();
                    List<PageRelationInfo> pages = pageDao.findByOrderUserAlbum(localId, childId, albumUserId);
                    for (PageRelationInfo pageRelationInfo : pages) {
                        SingleDetailItem item = new SingleDetailItem();
                        // Pages of type 2 at position 1 are dropped, so they count neither in the
                        // list nor in pageCount.
                        if (((pageRelationInfo.getType() == 2) && (pageRelationInfo.getPosition() == 1))) continue;
                        item.setPageInfo(pageRelationInfo);
                        // Every item starts at position 0.
                        item.setPosition(0);
                        item.setOrderId(pageRelationInfo.getOrderId());
                        item.setSheetId(pageRelationInfo.getSheetId());
                        item.setAlbumId(pageRelationInfo.getAlbumId());
                        item.setChildId(childId);
                        item.setPageName(pageRelationInfo.getName());
                        // Elements are fetched per page using that page's own album, sheet and
                        // page ids. They are then copied into a new list, so the removal below
                        // never touches the list the DAO returned.
                        List<ElementRelationInfo> orderElementRelationList =
                                orderElementDao.findOrderedByPage(localId, childId, pageRelationInfo.getAlbumId(), pageRelationInfo.getSheetId(), pageRelationInfo.getPageId());
                        List<ElementRelationInfo> elementRelationList = new ArrayList<>(orderElementRelationList);
                        // Removes type 3 elements; for example, a page with 5 elements, one of
                        // them type 3, keeps 4.
                        for (Iterator<ElementRelationInfo> iterator = elementRelationList.iterator(); iterator.hasNext(); ) {
                            if (iterator.next().getType() != 3) continue;
                            iterator.remove();
                        }
                        item.setElementRelationInfos(elementRelationList);
                        infos.add(item);
                    }
                    // Makes pageCount equal to the number of items about to be delivered.
                    SingleWorkPresenter.this.setPageCount(infos.size());
                    return infos;
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<SingleDetailItem>>() {
                        @Override
                        public final void accept(List<SingleDetailItem> infos) {
                            SingleWorkView view = SingleWorkPresenter.this.getView();
                            if (view != null) {
                                view.loadSuccess(infos);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public final void accept(Throwable ex) {
                            Logger2.w("SingleWorkPresenter", "load data ----> " + ex);
                            SingleWorkPresenter.this.postIfViewAlive(new Runnable() {
                                @Override
                                public final void run() {
                                    SingleWorkView view = SingleWorkPresenter.this.getView();
                                    if (view != null) {
                                        view.loadError();
                                    }
                                }
                            });
                        }
                    });
        }
    }

    public final void setAlbumId(String stringValue) {
        this.albumId = stringValue;
    }

    public final void setChildId(String stringValue) {
        this.childId = stringValue;
    }

    public final void setUserId(String stringValue) {
        this.userId = stringValue;
    }

    public final void setSubmitting(boolean boolValue) {
        this.submitting = boolValue;
    }

    public final void setPosition(int intValue) {
        this.position = intValue;
    }

    public final void setSpanCount(int intValue) {
        this.spanCount = intValue;
    }

    public final void setPageCount(int intValue) {
        this.pageCount = intValue;
    }

    public final void setTitle(String stringValue) {
        this.title = stringValue;
    }

    public final void setLocalAlbumId(String stringValue) {
        this.localAlbumId = stringValue;
    }

    /**
     * Sends one submit request for this order, user and child on the io scheduler, blocking until
     * the first response arrives. On errCode 0 the order's album row gets state 3 and submitFinish
     * receives true; otherwise it receives false.
     */
    @SuppressLint("CheckResult")
    public final void submitAlbum() {
        Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public final Boolean call() {
                // Each list holds exactly one entry. A null localAlbumId or childId fails its
                // check here, outside the try block.
                ArrayList<String> orderIds = new ArrayList<>();
                List<String> childIds = new ArrayList<String>();
                String localAlbumId = SingleWorkPresenter.this.getLocalAlbumId();
                Intrinsics.checkNotNull(localAlbumId);
                orderIds.add(localAlbumId);
                String childId = SingleWorkPresenter.this.getChildId();
                Intrinsics.checkNotNull(childId);
                childIds.add(childId);
                BaseResponse baseResponse = null;
                // Failures while building or sending the request, including a null userId, are
                // logged and leave baseResponse null, which makes the result false.
                try {
                    Object api = RetrofitClient.instance().createApiService(IGrowAlbumService.class);
                    IGrowAlbumService albumService = (IGrowAlbumService) api;
                    String userId = SingleWorkPresenter.this.getUserId();
                    Intrinsics.checkNotNull(userId);
                    baseResponse = (BaseResponse) albumService.submitAlbums(new IGrowAlbumService.SubmitAlbumsItem(orderIds, userId, childIds)).blockingFirst();
                }
                catch (Exception e) {
                    Logger2.e("SingleWorkPresenter", "fail", e);
                }
                if (baseResponse != null && baseResponse.errCode == 0) {
                    for (String orderId : orderIds) {
                        AlbumDatabaseManager.INSTANCE.getAlbumDao().setState(orderId, 3);
                    }
                    return true;
                }
                return false;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public final void accept(Boolean result) {
                SingleWorkView view = SingleWorkPresenter.this.getView();
                if (view != null) {
                    view.submitFinish(result);
                }
            }
        });
    }

    /**
     * Registers the three listeners under key 2 only if the database manager is already
     * initialized; a presenter created earlier receives no change events.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (AlbumDatabaseManager.INSTANCE.isInitialized()) {
            AlbumDatabaseManager.INSTANCE.getElementDao().addChangeListener(2, elementListener);
            AlbumDatabaseManager.INSTANCE.getPageDao().addChangeListener(2, pageListener);
            AlbumDatabaseManager.INSTANCE.getAlbumDao().addChangeListener(2, albumListener);
        }
    }

    /**
     * Mirrors onCreate, removing the same three listener instances under the same key and the same
     * initialization check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AlbumDatabaseManager.INSTANCE.isInitialized()) {
            AlbumDatabaseManager.INSTANCE.getElementDao().removeChangeListener(2, elementListener);
            AlbumDatabaseManager.INSTANCE.getPageDao().removeChangeListener(2, pageListener);
            AlbumDatabaseManager.INSTANCE.getAlbumDao().removeChangeListener(2, albumListener);
        }
    }
}
