/*
 * Backs a view that lists a page's history records and writes a chosen record's content back into
 * the page. loadRecords and applyHistory each run their work on the RxJava io scheduler, combining
 * the local album database, the AlbumApi service and the unpacked album package, then report to
 * UpdateRecordView on the main thread. The five key fields userId, bookId, albumId, pageId and
 * subId identify the page row that both paths read and write, so they must be set through the
 * setters before either call. mode chooses between the local path and the server-copy path.
 */
package com.soldelix.bizalbum.ui.updaterecord;

import android.annotation.SuppressLint;

import com.soldelix.bizalbum.model.HistoryItem;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.bizgroup.share.AlbumLoader;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.ListResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.libmediaeffect.album_D.LQAlbum;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.data.local.AccountInfo;
import album.api.AlbumApi;
import app.album.pack.AlbumPackManager;
import album.image.AlbumRenderManager;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationDao;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class UpdateRecordPresenter extends BasePresenter<UpdateRecordView> {
    /**
     * Together with bookId, pageId, subId and userId, forms the key passed to findByKeys and
     * getRowIdByKeys; all five start as empty strings rather than null.
     */
    private String albumId = "";
    private final AlbumApi apiService;
    private String bookId = "";
    private boolean hasMore;
    /**
     * Filled by loadRecords from the album order table for userId.
     */
    private boolean hasPermission;
    /**
     * Compared with 3 in both loadRecords and applyHistory: 3 leaves out the prepended
     * current-page entry and sends applyHistory through the server copy.
     */
    private int mode;
    private int pageCount;
    private String pageId = "";
    /**
     * The page's height divided by its width, written by loadRecords; stays 1.0 when either size
     * is not positive.
     */
    private float scale = 1.0f;
    private String subId = "";
    private String userId = "";

    public UpdateRecordPresenter(UpdateRecordView view) {
        super(view);
        // Retrofit builds the AlbumApi implementation, whose calls are made blocking inside the
        // io-thread callables below.
        Object createApiService = RetrofitClient.instance().createApiService(AlbumApi.class);
        this.apiService = (AlbumApi) createApiService;
    }

    public final String getAlbumId() {
        return this.albumId;
    }

    public final String getBookId() {
        return this.bookId;
    }

    public final int getMode() {
        return this.mode;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final boolean getHasPermission() {
        return this.hasPermission;
    }

    public final String getSubId() {
        return this.subId;
    }

    public final float getScale() {
        return this.scale;
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    public final String getPageId() {
        return this.pageId;
    }

    public final boolean getHasMore() {
        return this.hasMore;
    }

    public final void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public final void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setHasPermission(boolean hasPermission) {
        this.hasPermission = hasPermission;
    }

    public final void setSubId(String subId) {
        this.subId = subId;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public final void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public final void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * The Disposable returned by subscribe is not kept, hence the CheckResult suppression; the
     * getView() null checks cover a view that is gone when results arrive.
     */
    @SuppressLint({"CheckResult"})
    public final void loadRecords() {
        // Runs on the io scheduler; any exception thrown here, including the
        // IllegalArgumentExceptions for a missing package or album, reaches the error consumer and
        // so loadFail.
        Observable.fromCallable(new Callable<List<HistoryItem>>() {
            @Override
            public final List<HistoryItem> call() {
                List<HistoryItem> list = new ArrayList<>();
                AlbumDatabaseManager albumDatabaseManager = AlbumDatabaseManager.INSTANCE;
                // The page row is read first because it supplies both the scale and, outside mode
                // 3, the current-page entry.
                PageRelationInfo pageRelationInfo = albumDatabaseManager.getPageRelationDao()
                        .findByKeys(getUserId(), getBookId(), getAlbumId(), getPageId(), getSubId());
                // Page aspect ratio, only when both sizes are known
                if (pageRelationInfo.getWidth() > 0 && pageRelationInfo.getHeight() > 0) {
                    setScale(pageRelationInfo.getHeight() / pageRelationInfo.getWidth());
                }
                // hasPermission and scale are set before the list is emitted, so they already
                // reflect this load when loadSuccess runs.
                setHasPermission(albumDatabaseManager.getAlbumOrderDao().isActive(getUserId()));
                String userName = null;
                ListResponse<HistoryItem> response;
                // A failed history query is only logged: the load still succeeds, just without
                // server records in the list.
                try {
                    response = apiService.queryHistoryByOrder(new AlbumApi.QueryHistoryItem(getUserId(), getAlbumId(), getSubId())).blockingFirst();
                } catch (Exception e) {
                    Logger2.d("UpdateRecordPresenter", "fail", e);
                    response = null;
                }
                // The installed package's album version is the ceiling for which server records
                // are shown, so the package must be present and loadable.
                Downloadable downloadable = AlbumPackManager.getInstance().getAlbum(getAlbumId());
                if (downloadable == null) {
                    throw new IllegalArgumentException("albumItem is null");
                }
                LQAlbum album = AlbumLoader.loadAlbum(downloadable.getUnZipPath());
                if (album == null) {
                    throw new IllegalArgumentException("album is null");
                }
                if (response != null) {
                    for (HistoryItem item : response.getData()) {
                        // Skip records newer than the installed album package
                        if (item.getVersion() > album.getVersion()) {
                            continue;
                        }
                        // With album version 5, records of version 5 and lower are kept and a
                        // version 6 record is skipped.
                        list.add(item);
                    }
                }
                // Sorting happens before the current-page entry is added, so that entry stays at
                // index 0 whatever its time.
                CollectionsKt.sortWith(list, TimeComparator.INSTANCE);
                if (getMode() != 3) {
                    // Prepend an entry built from the current page
                    String diff = pageRelationInfo.getDiff();
                    AccountStorage accountStorage = DataCenter.getAccountStorage();
                    // userName stays null when no account storage or account info is available.
                    if (accountStorage != null) {
                        AccountInfo accountInfo = accountStorage.getAccountInfo();
                        if (accountInfo != null) {
                            userName = accountInfo.getNickname();
                        }
                    }
                    long time = pageRelationInfo.getLastModifiedTime();
                    String id = album.getId();
                    // The entry takes the page's stored diff and last-modified time, the album id
                    // and the account nickname.
                    list.add(0, new HistoryItem("", -1, diff, userName, id, time));
                }
                return list;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<List<HistoryItem>>() {
            @Override
            public final void accept(List<HistoryItem> items) {
                // Delivered on the main thread by observeOn.
                UpdateRecordView view = getView();
                if (view != null) {
                    view.loadSuccess(items);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable throwable) {
                Logger2.d("UpdateRecordPresenter", "load fail", throwable);
                UpdateRecordView view = getView();
                if (view != null) {
                    view.loadFail();
                }
            }
        });
    }

    /**
     * Overwrites the existing page row for the key fields with the record's user, time, content
     * and version, sets state 1 and keeps the row's theme, then rebuilds element rows from the
     * record content. Throws when no page row exists, which applyHistory turns into applyFail.
     */
    private final void insertRecord(HistoryItem record) {
        AlbumDatabaseManager albumDatabaseManager = AlbumDatabaseManager.INSTANCE;
        PageRelationDao pageRelationDao = albumDatabaseManager.getPageRelationDao();
        PageRelationInfo findByKeys = pageRelationDao.findByKeys(this.userId, this.bookId, this.albumId, this.pageId, this.subId);
        if (findByKeys == null) {
            throw new IllegalArgumentException("pageRelationInfo is null");
        }
        PageRelationInfo recordInfo = new PageRelationInfo();
        recordInfo.setRowId(findByKeys.getRowId());
        recordInfo.setLastModifiedUser(record.getUserName());
        recordInfo.setLastModifiedTime(record.getTime());
        recordInfo.setDiff(record.getContent());
        recordInfo.setState(1);
        recordInfo.setVersion(record.getVersion());
        recordInfo.setTheme(findByKeys.getTheme());
        pageRelationDao.update(recordInfo);
        // prepareResources works from the record's version, pid and content, so the element rows
        // are derived from the content being applied.
        List<ElementRelationInfo> elements = AlbumRenderManager.INSTANCE.prepareResources(this.userId, this.bookId, this.albumId, record.getVersion(), record.getPid(), this.pageId, this.subId, record.getContent());
        ElementRelationDao elementRelationDao = albumDatabaseManager.getElementRelationDao();
        if (elements != null) {
            for (ElementRelationInfo info : elements) {
                // Each element is written with the page's theme, or an empty string when the row
                // has none.
                String theme = findByKeys.getTheme();
                if (theme == null) {
                    theme = "";
                }
                elementRelationDao.updateElementInfo(theme, info);
            }
        }
    }

    /**
     * Performs the same page update as insertRecord, but looks up only the row id, does not copy
     * the theme onto the new row object, and writes all elements in one updateElements call.
     */
    private final void updateRecord(HistoryItem record) {
        AlbumDatabaseManager albumDatabaseManager = AlbumDatabaseManager.INSTANCE;
        PageRelationDao pageRelationDao = albumDatabaseManager.getPageRelationDao();
        // A null id means no page row exists for the key fields and ends in the
        // IllegalArgumentException below.
        Long findRowIdByKeys = pageRelationDao.getRowIdByKeys(this.userId, this.bookId, this.albumId, this.pageId, this.subId);
        if (findRowIdByKeys != null) {
            long longValue = findRowIdByKeys.longValue();
            PageRelationInfo recordInfo = new PageRelationInfo();
            recordInfo.setRowId(longValue);
            recordInfo.setLastModifiedUser(record.getUserName());
            recordInfo.setLastModifiedTime(record.getTime());
            recordInfo.setDiff(record.getContent());
            recordInfo.setState(1);
            recordInfo.setVersion(record.getVersion());
            pageRelationDao.update(recordInfo);
            List<ElementRelationInfo> elements = AlbumRenderManager.INSTANCE.prepareResources(this.userId, this.bookId, this.albumId, record.getVersion(), record.getPid(), this.pageId, this.subId, record.getContent());
            albumDatabaseManager.getElementRelationDao().updateElements(elements);
            return;
        }
        throw new IllegalArgumentException("pageRelationId is null");
    }

    /**
     * Runs off the main thread, and the outcome arrives through applySuccess or applyFail. The
     * insert flag chooses between insertRecord and updateRecord and is ignored in mode 3.
     */
    @SuppressLint({"CheckResult"})
    public final void applyHistory(HistoryItem historyItem, boolean insert) {
        Observable.fromCallable(new Callable<Unit>() {
            @Override
            public Unit call() {
                if (getMode() != 3) {
                    if (insert) {
                        insertRecord(historyItem);
                    } else {
                        updateRecord(historyItem);
                    }
                } else {
                    // The page is copied on the server before the local record is updated
                    BaseResponse response = null;
                    try {
                        // Network errors are logged and leave response null, which the check below
                        // turns into a failure.
                        response = apiService.auditCopyPage(new AlbumApi.CopyPageRequest(getUserId(), historyItem.getId())).blockingFirst();
                    } catch (Exception e) {
                        Logger2.d("UpdateRecordPresenter", "copy page error", e);
                    }
                    // Both a missing response and any non-zero errCode abort before the local row
                    // is touched, so the database changes only after the server copy has
                    // succeeded.
                    if (response == null || response.errCode != 0) {
                        throw new IllegalArgumentException("response is null");
                    }
                    AlbumDatabaseManager albumDatabaseManager = AlbumDatabaseManager.INSTANCE;
                    PageRelationDao pageRelationDao = albumDatabaseManager.getPageRelationDao();
                    Long rowId = pageRelationDao.getRowIdByKeys(getUserId(), getBookId(), getAlbumId(), getPageId(), getSubId());
                    if (rowId == null) {
                        throw new IllegalArgumentException("pageRelationId is null");
                    }
                    long longValue = rowId;
                    PageRelationInfo recordInfo = new PageRelationInfo();
                    recordInfo.setRowId(longValue);
                    recordInfo.setLastModifiedUser(historyItem.getUserName());
                    recordInfo.setLastModifiedTime(historyItem.getTime());
                    recordInfo.setDiff(historyItem.getContent());
                    // The local paths write state 1, while this path writes state 0.
                    recordInfo.setState(0);
                    recordInfo.setVersion(historyItem.getVersion());
                    pageRelationDao.update(recordInfo);
                    // Element rows are rebuilt from the item's version, pid and content, as in
                    // updateRecord.
                    List<ElementRelationInfo> elements = AlbumRenderManager.INSTANCE.prepareResources(getUserId(), getBookId(), getAlbumId(), historyItem.getVersion(), historyItem.getPid(), getPageId(), getSubId(), historyItem.getContent());
                    albumDatabaseManager.getElementRelationDao().updateElements(elements);
                }
                return Unit.INSTANCE;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Unit>() {
            @Override
            public final void accept(Unit unit) {
                UpdateRecordView view = getView();
                if (view != null) {
                    view.applySuccess();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable throwable) {
                Logger2.d("UpdateRecordPresenter", "apply fail", throwable);
                UpdateRecordView view = getView();
                if (view != null) {
                    view.applyFail();
                }
            }
        });
    }
}
