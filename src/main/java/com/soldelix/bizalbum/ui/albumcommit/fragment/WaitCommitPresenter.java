/*
 * Builds the wait-commit list off the main thread: every page relation row with order state 2
 * becomes a display item with album name, page count, child name, state and edit progress. Each
 * item is tagged by whether its progress has reached 1, and the items are sorted so that each tag
 * group gets one tip header. The mixed list of headers and items is delivered to the view on the
 * main thread. Between onCreate and onDestroy, an order-change listener forwards the id of each
 * changed order to the view's onError.
 */
package com.soldelix.bizalbum.ui.albumcommit.fragment;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizalbum.model.WaitCommitDataItem;
import com.soldelix.bizalbum.model.WaitCommitTipItem;
import com.soldelix.tonot.uibase.BasePresenter;

import album.storage.AlbumDatabaseManager;
import album.storage.AlbumRelationDao;
import album.storage.ElementRelationDao;
import album.storage.OrderDao;
import album.storage.OrderRecord;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;

import app.data.base.BaseDao.ChangeListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class WaitCommitPresenter extends BasePresenter<CommitCallback> {
    private final AlbumRelationDao pageRepo;
    private final PageRelationDao orderRepo;
    private final OrderDao childRepo;
    private final ElementRelationDao progressRepo;
    /**
     * Comes from the same getter as childRepo and is used only to register and remove
     * eventListener.
     */
    private final OrderDao eventBus;

    /**
     * Returned directly by getWaitItems, so callers share this list and can change it.
     */
    @NotNull
    private final List<WaitCommitDataItem> waitItems;
    private int mode;
    private boolean loading;

    private final ChangeListener<String, OrderRecord> eventListener;


    public WaitCommitPresenter(CommitCallback View) {
        super(View);
        AlbumDatabaseManager AlbumDatabaseManager = album.storage.AlbumDatabaseManager.INSTANCE;
        this.pageRepo = AlbumDatabaseManager.getAlbumRelationDao();
        this.orderRepo = AlbumDatabaseManager.getPageRelationDao();
        this.childRepo = AlbumDatabaseManager.getAlbumOrderDao();
        this.progressRepo = AlbumDatabaseManager.getElementRelationDao();
        this.eventBus = AlbumDatabaseManager.getAlbumOrderDao();
        this.waitItems = new ArrayList();

        this.eventListener = new ChangeListener<String, OrderRecord>() {
            @Override
            public final void onChanged(int event, final String orderId, int par2) {
                // Only event code 2 is forwarded; the order id goes to onError as is, with no
                // lookup of the order.
                if (event == 2) {
                    WaitCommitPresenter.this.postIfViewAlive(new Runnable() {
                        @Override
                        public final void run() {
                            CommitCallback View = WaitCommitPresenter.this.getView();
                            if (View != null) {
                                View.onError(orderId);
                            }
                        }
                    });
                }
            }
        };
    }

    @NotNull
    public final List<WaitCommitDataItem> getWaitItems() {
        return this.waitItems;
    }

    public final int getMode() {
        return this.mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final boolean isLoading() {
        return this.loading;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    @SuppressLint({"CheckResult"})
    public final void loadWaitItems() {
        Observable.fromCallable(new Callable<List<Object>>() {

            @Override
            public final List<Object> call() {
                // items holds only data items, while result gets tip headers and data items
                // interleaved.
                ArrayList items = new ArrayList();

                // These caches live for one load only, so every call rereads names and counts
                // instead of keeping them between loads.
                Map pageCounts = new LinkedHashMap();

                Map albumNames = new LinkedHashMap();

                // Starts at -1, a value no tip state takes, so the first item always opens a
                // header.
                int prevTipState = -1;

                List<Object> result = new ArrayList();
                // Order state 2 is fixed here; nothing in this class changes which state is
                // loaded.
                Iterator i = WaitCommitPresenter.this.orderRepo.findByOrderState(2).iterator();
                while (i.hasNext()) {
                    PageRelationInfo pageRelationInfo = (PageRelationInfo)i.next();

                    WaitCommitDataItem item = new WaitCommitDataItem(
                            pageRelationInfo.getOrderId(),
                            pageRelationInfo.getAlbumId(),
                            pageRelationInfo.getUserId(),
                            pageRelationInfo.getSheetId(),
                            pageRelationInfo.getPageId(),
                            -1.0f,
                            0,
                            null,
                            null,
                            0,
                            false,
                            pageRelationInfo.getWidth(),
                            pageRelationInfo.getHeight(),
                            4);
                    if (albumNames.containsKey(pageRelationInfo.getAlbumId())) {
                        String albumName2 = (String)albumNames.get(pageRelationInfo.getAlbumId());
                        if (albumName2 == null) {
                            albumName2 = "";
                        }
                        item.setAlbumName(albumName2);
                    } else {
                        item.setAlbumName(AlbumDatabaseManager.INSTANCE.getAlbumDao().getAlbumName(pageRelationInfo.getAlbumId()));
                        String albumName = pageRelationInfo.getAlbumId();
                        String string = item.getAlbumName();
                        // A null album name from the DAO throws here, which fails the whole load
                        // rather than skipping the one item.
                        Objects.requireNonNull(string);
                        albumNames.put(albumName, string);
                    }
                    if (pageCounts.containsKey(pageRelationInfo.getAlbumId())) {
                        Integer integer = (Integer)pageCounts.get(pageRelationInfo.getAlbumId());
                        item.setPageCount(integer != null ? integer : 0);
                    } else {
                        item.setPageCount(WaitCommitPresenter.this.pageRepo.countByAlbumId(pageRelationInfo.getAlbumId()));
                        pageCounts.put(pageRelationInfo.getAlbumId(), Integer.valueOf(item.getPageCount()));
                    }
                    // Without a user row, the child name and state keep their constructor values;
                    // an empty name is likewise ignored.
                    Pair<String, Integer> pair = WaitCommitPresenter.this.childRepo.getUserNameAndState(pageRelationInfo.getOrderId());
                    if (pair != null) {
                        if (!TextUtils.isEmpty(pair.getFirst())) {
                            item.setChildName(pair.getFirst());
                        }
                        item.setState(pair.getSecond().intValue());
                    }
                    item.setProgress(WaitCommitPresenter.this.progressRepo.getEditedRatioByOrder(item.getOrderId()));
                    // Progress below 1.0 gives tip state 1 and complete progress gives tip state
                    // 0: 0.4 gives 1, and 1.0 gives 0.
                    item.setTipState(item.getProgress() < 1.0f ? 1 : 0);
                    items.add(item);
                }
                // The ascending sort puts tip state 0 items ahead of tip state 1 items.
                CollectionsKt.sortWith(items, TipStateComparator.INSTANCE);
                // Put a tip header before each run of items sharing the same tip state.
                i = items.iterator();
                while (i.hasNext()) {
                    WaitCommitDataItem item = (WaitCommitDataItem)i.next();
                    // For sorted states [0, 0, 1] the result is [header 0, item, item, header 1,
                    // item]; an empty query yields an empty list with no headers.
                    if (item.getTipState() != prevTipState) {
                        // Only the header's tip state is set after construction.
                        WaitCommitTipItem tipItem = new WaitCommitTipItem(0, false);
                        tipItem.setTipState(item.getTipState());
                        prevTipState = item.getTipState();
                        result.add(tipItem);
                    }
                    result.add(item);
                }
                return result;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<Object>>() {
            @Override
            public final void accept(List<Object> list) {
                CommitCallback View = WaitCommitPresenter.this.getView();
                if (View != null) {
                    View.loadSuccess(list);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable throwable) {
                // A failed load keeps the list the view already shows.
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered under key 2 and removed with the same key in onDestroy; until then every
        // event with code 2 posts to the view.
        this.eventBus.addListener(2, this.eventListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.eventBus.removeListener(2, this.eventListener);
    }
}
