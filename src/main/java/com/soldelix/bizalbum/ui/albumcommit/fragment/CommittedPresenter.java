/*
 * Loads page relation rows whose order state equals targetState, turns each into a display item
 * with album name, page count, child name, state and edit progress, and hands the list to the
 * view. After onCreate, two change listeners watch order changes and page relation rows. On event
 * code 2 they rebuild the affected item, then upsert it if its state still matches targetState and
 * remove it otherwise. Album names and page counts are cached in maps shared by the background
 * load and the listeners, and onDestroy must remove the listeners.
 */
package com.soldelix.bizalbum.ui.albumcommit.fragment;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizalbum.model.WaitCommitDataItem;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class CommittedPresenter extends BasePresenter<CommittedView> {
    /**
     * Used only to count pages per album.
     */
    private final AlbumRelationDao pageRepo;
    /**
     * Source of page relation rows, queried by order state, by order and by row id; it also fires
     * the idListener events.
     */
    private final PageRelationDao orderRepo;
    /**
     * childRepo and eventBus both come from getAlbumOrderDao; childRepo is read for user name and
     * state, and eventBus only carries the orderListener registration.
     */
    private final OrderDao childRepo;
    private final ElementRelationDao progressRepo;
    private final OrderDao eventBus;
    /**
     * Per-album caches that are filled on first lookup and never cleared, so a renamed album or
     * changed page count keeps its first value for the presenter's life. They are synchronized
     * because buildItem is called both from the io load and from the listeners.
     */
    private final Map<String, Integer> pageCounts;
    private final Map<String, String> albumNames;
    /**
     * State an item must have to stay listed. It starts at 2 and is read on each load and each
     * change event, so a new value only takes effect on the next loadItems call or event.
     */
    private int targetState;
    private final ChangeListener<String, OrderRecord> orderListener;
    private final ChangeListener<Long, PageRelationInfo> idListener;

    public final int getTargetState() {
        return this.targetState;
    }

    public final void setTargetState(int state) {
        this.targetState = state;
    }

    public CommittedPresenter(CommittedView View) {
        super(View);
        AlbumDatabaseManager AlbumDatabaseManager = album.storage.AlbumDatabaseManager.INSTANCE;
        this.pageRepo = AlbumDatabaseManager.getAlbumRelationDao();
        this.orderRepo = AlbumDatabaseManager.getPageRelationDao();
        this.childRepo = AlbumDatabaseManager.getAlbumOrderDao();
        this.progressRepo = AlbumDatabaseManager.getElementRelationDao();
        this.eventBus = AlbumDatabaseManager.getAlbumOrderDao();
        this.pageCounts = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
        this.albumNames = Collections.synchronizedMap(new LinkedHashMap<String, String>());
        this.targetState = 2;


        this.orderListener = new ChangeListener<String, OrderRecord>() {
            @Override
            public final void onChanged(int event, final String orderId, int n) {
                // Only event code 2 is handled: the order's first page relation row is rebuilt,
                // and an order with no such row is ignored.
                if (event == 2) {
                    PageRelationInfo pageRelationInfo = CommittedPresenter.this.orderRepo.findFirstByOrder(orderId);
                    if (pageRelationInfo != null) {
                        final WaitCommitDataItem item = buildItem(pageRelationInfo);
                        // With targetState 2, an item whose order state became 3 is removed from
                        // the view, while one still at 2 is inserted or refreshed.
                        if (CommittedPresenter.this.getTargetState() != item.getState()) {
                            CommittedPresenter.this.postIfViewAlive(new Runnable() {
                                @Override
                                public final void run() {
                                    CommittedView view = CommittedPresenter.this.getView();
                                    if (view != null) {
                                        view.removeItem(item);
                                    }
                                }
                            });
                        } else {
                            CommittedPresenter.this.postIfViewAlive(new Runnable() {
                                @Override
                                public final void run() {
                                    CommittedView view = CommittedPresenter.this.getView();
                                    if (view != null) {
                                        view.upsertItem(item);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        };
        this.idListener = new ChangeListener<Long, PageRelationInfo>() {
            @Override
            public final void onChanged(int event, final Long id, int n) {
                // Handled the same way as orderListener, but the row is found by its row id, so a
                // change to any page row refreshes that page's item.
                if (event == 2) {
                    PageRelationInfo v = CommittedPresenter.this.orderRepo.findByRowId(id);
                    if (v != null) {
                        final WaitCommitDataItem item = buildItem(v);
                        if (CommittedPresenter.this.getTargetState() != item.getState()) {
                            CommittedPresenter.this.postIfViewAlive(new Runnable() {
                                @Override
                                public final void run() {
                                    CommittedView view = CommittedPresenter.this.getView();
                                    if (view != null) {
                                        view.removeItem(item);
                                    }
                                }
                            });
                        } else {
                            CommittedPresenter.this.postIfViewAlive(new Runnable() {
                                @Override
                                public final void run() {
                                    CommittedView view = CommittedPresenter.this.getView();
                                    if (view != null) {
                                        view.upsertItem(item);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        };
    }

    @SuppressLint({"CheckResult"})
    public final void loadItems() {
        // The query and every buildItem lookup run on the io scheduler; only delivery to the view
        // happens on the main thread.
        Observable.fromCallable(new Callable<List<WaitCommitDataItem>>() {
            @Override
            public final List<WaitCommitDataItem> call() {
                List<WaitCommitDataItem> list = new ArrayList<>();
                // targetState is read when the callable runs, not when loadItems is called.
                Iterator i = CommittedPresenter.this.orderRepo.findByOrderState(CommittedPresenter.this.getTargetState()).iterator();
                while (i.hasNext()) {
                    PageRelationInfo pageRelationInfo = (PageRelationInfo)i.next();
                    list.add(buildItem(pageRelationInfo));
                }
                return list;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<WaitCommitDataItem>>() {
            @Override
            public final void accept(List<WaitCommitDataItem> list) {
                CommittedView view = CommittedPresenter.this.getView();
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

    /**
     * Builds one item from a page relation row; the constructor's placeholder values, such as the
     * -1.0f progress, are then overwritten from the caches and DAOs below.
     */
    private final WaitCommitDataItem buildItem(PageRelationInfo info) {
        WaitCommitDataItem item = new WaitCommitDataItem(
                info.getOrderId(),
                info.getAlbumId(),
                info.getUserId(),
                info.getSheetId(),
                info.getPageId(),
                -1.0f,
                0,
                null,
                null,
                0,
                false,
                info.getWidth(),
                info.getHeight(),
                4);
        if (this.albumNames.containsKey(info.getAlbumId())) {
            String albumName2 = this.albumNames.get(info.getAlbumId());
            // A cached null name is shown as an empty string.
            if (albumName2 == null) {
                albumName2 = "";
            }
            item.setAlbumName(albumName2);
        } else {
            item.setAlbumName(AlbumDatabaseManager.INSTANCE.getAlbumDao().getAlbumName(info.getAlbumId()));
            Map map = this.albumNames;
            String albumId = info.getAlbumId();
            String albumName = item.getAlbumName();
            // A cache miss whose album name comes back null throws here; in loadItems that ends in
            // the error handler and drops the whole load.
            Objects.requireNonNull(albumName);
            map.put(albumId, albumName);
        }
        if (this.pageCounts.containsKey(info.getAlbumId())) {
            Integer integer = this.pageCounts.get(info.getAlbumId());
            item.setPageCount(integer != null ? integer : 0);
        } else {
            item.setPageCount(this.pageRepo.countByAlbumId(info.getAlbumId()));
            this.pageCounts.put(info.getAlbumId(), Integer.valueOf(item.getPageCount()));
        }
        // Without a user row, the child name and state keep their constructor values; an empty
        // user name also leaves the child name untouched.
        Pair<String, Integer> pair = this.childRepo.getUserNameAndState(info.getOrderId());
        if (pair != null) {
            if (!TextUtils.isEmpty(pair.getFirst())) {
                item.setChildName(pair.getFirst());
            }
            item.setState(pair.getSecond().intValue());
        }
        // Progress is never cached, so each rebuild reads the current edited ratio for the order.
        item.setProgress(this.progressRepo.getEditedRatioByOrder(info.getOrderId()));
        return item;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both listeners are registered under key 2 and must be removed with the same key in
        // onDestroy, or they stay registered on the DAOs after the presenter is gone.
        this.eventBus.addListener(2, this.orderListener);
        this.orderRepo.addListener(2, this.idListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.eventBus.removeListener(2, this.orderListener);
        this.orderRepo.removeListener(2, this.idListener);
    }
}
