/*
 * Builds the wait-commit list for a view and reports order changes to it. loadItems reads every
 * page in state 2 on an IO thread, joins each with its order record, edit progress, cached album
 * name and page count, then sorts by tip state and puts a header item before each group before
 * delivering on the main thread. A listener on the order DAO, registered in onCreate and removed
 * in onDestroy, shows either the order id or the empty state.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment;

import android.annotation.SuppressLint;

import com.soldelix.bizalbum.model.WaitCommitDataItem;
import com.soldelix.bizalbum.model.WaitCommitTipItem;
import com.soldelix.tonot.uibase.BasePresenter;

import album.storage.AlbumChildInfo;
import album.storage.ElementRelationDao;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;

import app.album.db.AlbumDatabaseManager;
import app.album.db.AlbumOrderDao;

import app.data.base.BaseDao;

import io.reactivex.Observable;

import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class WaitCommitPresenter extends BasePresenter<CommitDataView> {
    private int position;
    private boolean allSelected;
    private final PageRelationDao albumRepo;
    private final ElementRelationDao uploadManager;
    private final AlbumOrderDao orderManager;
    /**
     * getItems hands out this list itself, not a copy.
     */
    private final List<WaitCommitDataItem> items = new ArrayList<>();
    /**
     * Only action 2 is handled; availability is read on the thread that fires the callback, and
     * only the view update is posted, with a null check because the view may be gone by then.
     */
    private final BaseDao.ChangeListener<String, AlbumChildInfo> orderListener =
            new BaseDao.ChangeListener<String, AlbumChildInfo>() {

                @Override
                public final void onChanged(int action, String orderId, int extra) {
                    if (action == 2) {
                        final boolean available = orderManager.isOrderAvailable(orderId);

                        WaitCommitPresenter.this.postIfViewAlive(new Runnable() {

                            @Override
                            public final void run() {
                                if (available) {
                                    CommitDataView view = WaitCommitPresenter.this.getView();
                                    if (view != null) {
                                        view.showMessage(orderId);
                                    }
                                } else {
                                    CommitDataView view = WaitCommitPresenter.this.getView();
                                    if (view != null) {
                                        view.showEmpty();
                                    }
                                }
                            }
                        });
                    }
                }
            };

    /**
     * All three DAOs come from the AlbumDatabaseManager singleton: albumRepo is the page DAO,
     * uploadManager the element DAO, orderManager the album DAO.
     */
    public WaitCommitPresenter(CommitDataView view) {
        super(view);
        AlbumDatabaseManager databaseManager = AlbumDatabaseManager.INSTANCE;
        this.albumRepo = databaseManager.getPageDao();
        this.uploadManager = databaseManager.getElementDao();
        this.orderManager = databaseManager.getAlbumDao();
    }

    public final List<WaitCommitDataItem> getItems() {
        return this.items;
    }

    public final int getPosition() {
        return this.position;
    }

    public final boolean isAllSelected() {
        return this.allSelected;
    }

    @SuppressLint({"CheckResult"})
    public final void loadItems() {
        // The query makes several DAO calls per page, so it runs inside fromCallable on the IO
        // scheduler, and the result reaches the view on the main thread.
        Observable.fromCallable(new Callable<List<Object>>() {

            @Override
            public final List<Object> call() {
                ArrayList dataItems = new ArrayList();
                // Per-album caches, so each album is looked up only once
                Map pageCountMap = new LinkedHashMap();
                // The name cache is keyed by album id; the page count cache is keyed by album,
                // user and order.
                Map albumNameMap = new LinkedHashMap();
                List result = new ArrayList();
                // Each page yields one item; when no order record is found, the album name falls
                // back to an empty string and child name and state keep their constructor values.
                for (PageRelationInfo pageRelationInfo
                        : albumRepo.findByStateInAlbumOrder(2)) {
                    AlbumChildInfo childInfo = orderManager.findByOrderId(pageRelationInfo.getOrderId());
                    WaitCommitDataItem waitCommitDataItem =
                            new WaitCommitDataItem(pageRelationInfo.getOrderId(),
                                    pageRelationInfo.getAlbumId(), pageRelationInfo.getUserId(),
                                    pageRelationInfo.getSheetId(), pageRelationInfo.getPageId(), -1.0f, 0, null, null, 0, false,
                                    pageRelationInfo.getWidth(),
                                    pageRelationInfo.getHeight(), 4);

                    // The name is cached by album id from the first page seen, so later pages of
                    // that album reuse it even when they belong to another order.
                    if (albumNameMap.containsKey(pageRelationInfo.getAlbumId())) {
                        String albumName = (String) albumNameMap.get(pageRelationInfo.getAlbumId());
                        if (albumName == null) {
                            albumName = "";
                        }
                        waitCommitDataItem.setAlbumName(albumName);
                    } else {
                        String albumName = childInfo != null ? childInfo.getAlbumName() : null;
                        if (albumName == null) {
                            albumName = "";
                        }
                        waitCommitDataItem.setAlbumName(albumName);
                        String albumId = pageRelationInfo.getAlbumId();
                        String savedAlbumName = waitCommitDataItem.getAlbumName();
                        Intrinsics.checkNotNull(savedAlbumName);
                        albumNameMap.put(albumId, savedAlbumName);
                    }
                    // Arrays.asList gives a list whose equals and hashCode use its elements, so
                    // pages with the same album, user and order share one lookup; five such pages
                    // call countByKeys once.
                    Object countKey = Arrays.asList(pageRelationInfo.getAlbumId(),
                            pageRelationInfo.getUserId(), pageRelationInfo.getOrderId());
                    if (pageCountMap.containsKey(countKey)) {
                        Integer num = (Integer) pageCountMap.get(countKey);
                        waitCommitDataItem.setPageCount(num != null ? num.intValue() : 0);
                    } else {
                        waitCommitDataItem.setPageCount(albumRepo.countByKeys(pageRelationInfo.getAlbumId(), pageRelationInfo.getUserId(), pageRelationInfo.getOrderId()));
                        pageCountMap.put(countKey, Integer.valueOf(waitCommitDataItem.getPageCount()));
                    }
                    if (childInfo != null) {
                        waitCommitDataItem.setChildName(childInfo.getChildName());
                        waitCommitDataItem.setState(childInfo.getState());
                    }
                    waitCommitDataItem
                            .setProgress(uploadManager.getEditedRatioByOrder(waitCommitDataItem.getOrderId()));
                    // Progress below 1.0 gives tip state 1 and anything else 0; a progress of 0.4
                    // gives 1 and 1.0 gives 0.
                    waitCommitDataItem.setTipState(waitCommitDataItem.getProgress() < 1.0f ? 1 : 0);
                    dataItems.add(waitCommitDataItem);
                }
                // Ascending tip state puts items with full progress ahead of the rest; with
                // progresses 0.5, 1.0 and 0.2 the 1.0 item comes first.
                CollectionsKt.sortWith(dataItems, TipStateComparator.INSTANCE);
                // Insert a tip header before each group of items with the same tip state
                WaitCommitTipItem waitCommitTipItem;
                // No tip state here equals -1, so the first item always opens a header; the
                // example above becomes header 0, item, header 1, item, item.
                int lastTipState = -1;
                for (Object obj : dataItems) {
                    WaitCommitDataItem dataItem = (WaitCommitDataItem) obj;
                    if (dataItem.getTipState() != lastTipState) {
                        waitCommitTipItem = new WaitCommitTipItem(0, false);
                        waitCommitTipItem.setTipState(dataItem.getTipState());
                        lastTipState = dataItem.getTipState();
                        result.add(waitCommitTipItem);
                    }
                    result.add(obj);
                }
                return result;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<List<Object>>() {

            @Override
            public final void accept(List<Object> list) {
                // The view can be detached before the result arrives, so it is checked for null.
                CommitDataView view = WaitCommitPresenter.this.getView();
                if (view != null) {
                    view.loadSuccess(list);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable throwable) {
                // A failed load keeps the list the view already shows.
            }
        });
    }

    public final void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The same listener object is removed in onDestroy, so order callbacks reach the view only
        // between onCreate and onDestroy.
        this.orderManager.addListener(2, this.orderListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.orderManager.removeListener(2, this.orderListener);
    }
}
