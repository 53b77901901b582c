/*
 * Copies chosen pages from one student's album onto the same pages of other students' albums, and
 * gives the view the lists it picks from. loadPages lists a source album's pages. loadAlbumData
 * and loadApplyData build StudentAlbumItem lists of albums. copyPages rewrites each target page's
 * layout and element rows. Each load and copy does its database and file work through the RxJava
 * io scheduler or ThreadManager, and hands its result back via postIfViewAlive followed by a null
 * check on the view. Between onCreate and onDestroy, two DAO change listeners pass element and
 * page-state changes on to the view.
 */
package com.soldelix.growalbum.ui.copy;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizalbum.model.StudentAlbumItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.libmediaeffect.album.LQAlbum;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResLayout;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumSheet;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.album.db.AlbumDatabaseManager;
import app.album.render.AlbumZipManager;
import album.batch.AlbumLayoutUtils;
import album.batch.AlbumUtils;
import app.data.base.BaseDao;
import app.data.local.AlbumLayoutDao;
import app.data.local.AlbumLayoutInfo;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 快速应用数据处理类
 */
public final class GrowQuickCopyPresenter extends BasePresenter<CopyView> {
    private final String TAG = "GrowQuickCopyPresenter";
    private boolean copying;

    /**
     * Kept in final fields so that onDestroy passes removeListener the same objects that onCreate
     * registered.
     */
    private final BaseDao.ChangeListener<Long, ElementRelationInfo> progressListener;
    private final BaseDao.ChangeListener<Long, PageRelationInfo> pageStateListener;

    /**
     * Both listeners capture this presenter, but they receive nothing until onCreate registers
     * them.
     */
    public GrowQuickCopyPresenter(CopyView view) {
        super(view);
        this.progressListener = new ProgressListener<>(this);
        this.pageStateListener = new PageStateListener<>(this);
    }

    public final boolean getCopying() {
        return this.copying;
    }

    public final void setCopying(boolean copying) {
        this.copying = copying;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AlbumDatabaseManager albumDatabaseManager = AlbumDatabaseManager.INSTANCE;
        // Listeners are registered only if the database manager is already initialized; nothing in
        // this class registers them later, so otherwise this presenter gets no change callbacks.
        if (albumDatabaseManager.isInitialized()) {
            albumDatabaseManager.getElementDao().addListener(2, this.progressListener);
            albumDatabaseManager.getPageDao().addListener(2, this.pageStateListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumDatabaseManager albumDatabaseManager = AlbumDatabaseManager.INSTANCE;
        // Removal passes the same code, 2, and the same listener objects that onCreate used.
        if (albumDatabaseManager.isInitialized()) {
            albumDatabaseManager.getElementDao().removeListener(2, this.progressListener);
            albumDatabaseManager.getPageDao().removeListener(2, this.pageStateListener);
        }
    }

    @SuppressLint({"CheckResult"})
    public final void loadPages(StudentAlbumItem studentAlbumItem) {
        // fromCallable runs LoadPagesCallable on the io scheduler, and observeOn delivers the page
        // list or the error on the Android main thread. The Disposable from subscribe is dropped,
        // hence the CheckResult suppression, so a late result reaches the view only if getView
        // still returns one.
        Observable.fromCallable(new LoadPagesCallable<>(studentAlbumItem)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<PageRelationInfo>>() {
            @Override
            public final void accept(ArrayList<PageRelationInfo> items) {
                CopyView view = GrowQuickCopyPresenter.this.getView();
                if (view != null) {
                    view.loadPageSuccess(items);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable th) {
                Logger2.error(TAG, "load page fail", th);
                CopyView view = GrowQuickCopyPresenter.this.getView();
                if (view != null) {
                    view.loadPageFail();
                }
            }
        });
    }

    /**
     * Lists every album order that can receive the given pages, except the order they came from.
     * Only the first entry of infos decides that source order, so the call relies on all entries
     * sharing one order id.
     */
    public final void loadApplyData(ArrayList<PageRelationInfo> infos) {
        List<StudentAlbumItem> items = new ArrayList<>();
        // With no pages to copy there is nothing to offer, so the view gets the empty list at
        // once, on the caller's thread, with no database query.
        if (infos.isEmpty()) {
            CopyView view = getView();
            if (view != null) {
                view.loadApplyDataFinish(items);
            }
            return;
        }
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public final void run() {
                PageRelationDao pageDao = AlbumDatabaseManager.INSTANCE.getPageDao();
                // Both maps are per-call caches keyed by album id. They save a name lookup per row
                // and a re-query of the page table per row.
                Map<Object, Integer> pageCounts = new LinkedHashMap<>();
                Map<Object, String> albumNames = new LinkedHashMap<>();
                PageRelationInfo first = infos.get(0);
                for (PageRelationInfo info : pageDao.findAlbumOrderPages()) {
                    // the album the pages are taken from is not offered as a target
                    if (!Objects.equals(info.getOrderId(), first.getOrderId())) {
                        String albumName;
                        // On a cache hit a stored null name becomes an empty string; on the first
                        // lookup the item gets whatever getAlbumName returned.
                        if (albumNames.containsKey(info.getAlbumId())) {
                            albumName = albumNames.get(info.getAlbumId());
                            if (albumName == null) {
                                albumName = "";
                            }
                        } else {
                            albumName = AlbumDatabaseManager.INSTANCE.getAlbumDao().getAlbumName(info.getAlbumId());
                            albumNames.put(info.getAlbumId(), albumName);
                        }
                        StudentAlbumItem item = new StudentAlbumItem(info.getOrderId(), info.getAlbumId(),
                                info.getUserId(), info.getSheetId(), info.getPageId(), 0.0F, 0, albumName,
                                info.getWidth(), info.getHeight());
                        // The count cache is keyed by album id alone, although the query is per
                        // order, user and album. So rows (order 1, user A, album 7) then (order 2,
                        // user B, album 7) both get order 1's count.
                        if (pageCounts.containsKey(info.getAlbumId())) {
                            Integer count = pageCounts.get(info.getAlbumId());
                            item.setPageCount(count != null ? count : 0);
                        } else {
                            // Example: eight pages for this order, user and album, two of them
                            // type 2, give a count of six.
                            int count = 0;
                            for (PageRelationInfo page : pageDao.findByOrderUserAlbum(info.getOrderId(), info.getUserId(),
                                    info.getAlbumId())) {
                                // pages of type 2 are not counted
                                if (page.getType() == 2) {
                                    continue;
                                }
                                count++;
                            }
                            item.setPageCount(count);
                            pageCounts.put(info.getAlbumId(), item.getPageCount());
                        }
                        // The child name is looked up for every row, without caching, and replaces
                        // the item's value only when non-empty; otherwise the item keeps what its
                        // constructor set.
                        String childName = AlbumDatabaseManager.INSTANCE.getAlbumDao().getChildName(info.getOrderId());
                        if (!TextUtils.isEmpty(childName)) {
                            item.setChildName(childName);
                        }
                        items.add(item);
                    }
                }
                // Orders the list by StudentAlbumItem's own natural ordering before handing it
                // over.
                CollectionsKt.sort(items);
                // The runnable re-reads getView when it runs and skips a null view, so a screen
                // gone by then receives nothing.
                GrowQuickCopyPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        CopyView view = GrowQuickCopyPresenter.this.getView();
                        if (view != null) {
                            view.loadApplyDataFinish(items);
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            // On an exception the view still gets loadApplyDataFinish, with the items collected up
            // to the failure, possibly none.
            @Override
            public void onError(Exception exc) {
                Logger2.error(TAG, "load Album Data Error", exc);
                GrowQuickCopyPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        CopyView view = GrowQuickCopyPresenter.this.getView();
                        if (view != null) {
                            view.loadApplyDataFinish(items);
                        }
                    }
                });
            }
        });
    }

    /**
     * Lists every album order page as an item, with no source order excluded. It otherwise uses
     * the same caches and counting steps as loadApplyData and reports through loadDataFinish.
     */
    public final void loadAlbumData() {
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public final void run() {
                List<StudentAlbumItem> items = new ArrayList<>();
                Map<Object, Integer> pageCounts = new LinkedHashMap<>();
                Map<Object, String> albumNames = new LinkedHashMap<>();
                PageRelationDao pageDao = AlbumDatabaseManager.INSTANCE.getPageDao();
                for (PageRelationInfo info : pageDao.findAlbumOrderPages()) {
                    String albumName;
                    if (albumNames.containsKey(info.getAlbumId())) {
                        albumName = albumNames.get(info.getAlbumId());
                        if (albumName == null) {
                            albumName = "";
                        }
                    } else {
                        albumName = AlbumDatabaseManager.INSTANCE.getAlbumDao().getAlbumName(info.getAlbumId());
                        albumNames.put(info.getAlbumId(), albumName);
                    }
                    StudentAlbumItem item = new StudentAlbumItem(info.getOrderId(), info.getAlbumId(),
                            info.getUserId(), info.getSheetId(), info.getPageId(), 0.0F, 0, albumName,
                            info.getWidth(), info.getHeight());
                    int count = 0;
                    // Same album-id-keyed count cache as in loadApplyData; a cached null gives a
                    // count of zero.
                    if (pageCounts.containsKey(info.getAlbumId())) {
                        Integer cached = pageCounts.get(info.getAlbumId());
                        if (cached != null) {
                            count = cached;
                        }
                        item.setPageCount(count);
                    } else {
                        for (PageRelationInfo page : pageDao.findByOrderUserAlbum(info.getOrderId(), info.getUserId(),
                                info.getAlbumId())) {
                            // pages of type 2 are not counted
                            if (page.getType() == 2) {
                                continue;
                            }
                            count++;
                        }
                        item.setPageCount(count);
                        pageCounts.put(info.getAlbumId(), item.getPageCount());
                    }
                    String childName = AlbumDatabaseManager.INSTANCE.getAlbumDao().getChildName(info.getOrderId());
                    if (!TextUtils.isEmpty(childName)) {
                        item.setChildName(childName);
                    }
                    items.add(item);
                }
                CollectionsKt.sort(items);
                GrowQuickCopyPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        CopyView view = GrowQuickCopyPresenter.this.getView();
                        if (view != null) {
                            view.loadDataFinish(items);
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception exc) {
                Logger2.error(TAG, "load Album Data Error", exc);
                GrowQuickCopyPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        CopyView view = GrowQuickCopyPresenter.this.getView();
                        if (view != null) {
                            // Failure reaches the view as a null list, unlike loadApplyData, which
                            // passes its partial list, so loadDataFinish must accept null.
                            view.loadDataFinish(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Copies each source page onto the page with the same sheet and page ids in every album in
     * items. Where the target page's layout id or version differs, the target first switches to
     * the source layout and its album JSON is saved; the element rows are copied after that.
     */
    public final void copyPages(ArrayList<PageRelationInfo> pageRelationInfos, ArrayList<StudentAlbumItem> items) {
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public final void run() {
                // A missing path, album, page or layout makes that source page or target skip with
                // a log line, and the loops move on. None of these reach applyFail, so
                // applySuccess is posted even if nothing was copied. Only an exception stops the
                // loop early and posts applyFail; anything already written stays in place.
                for (PageRelationInfo pageRelationInfo : pageRelationInfos) {
                    String albumPath = AlbumZipManager.getInstance().getAlbumPath(pageRelationInfo.getOrderId());
                    if (albumPath == null) {
                        Logger2.info(TAG, "albumItem ----> is null");
                    } else {
                        LQAlbum baseAlbum = AlbumUtils.loadAlbum(albumPath);
                        if (baseAlbum != null) {
                            LQAlbumPage basePage = null;
                            boolean found = false;
                            // The inner break only leaves the page loop; the found flag then stops
                            // the sheet loop on its next pass. So the first page with a matching
                            // id across all sheets wins, and null sheets are skipped.
                            for (LQAlbumSheet sheet : baseAlbum.getSheets()) {
                                if (found) {
                                    break;
                                }
                                if (sheet != null) {
                                    int size = sheet.getPages().size();
                                    for (int i = 0; i < size; i++) {
                                        LQAlbumPage albumPage = (LQAlbumPage) sheet.getPages().get(i);
                                        if (Objects.equals(pageRelationInfo.getPageId(), albumPage.getId())) {
                                            basePage = albumPage;
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (basePage == null) {
                                Logger2.info(TAG, "basepage ----> is null");
                            } else {
                                // The source page's layout is looked up by id and version in the
                                // setting store and loaded from that entry's unPath; this is the
                                // layout a differing target page switches to.
                                AlbumLayoutDao settingStore = DataCenter.getSettingStore();
                                AlbumLayoutInfo albumLayoutInfo = settingStore.findByIdAndVersion(
                                        basePage.getLayout().getId(), basePage.getLayout().getVersion());
                                LQAlbumResLayout resLayout = LQAlbumResLayout.load(albumLayoutInfo.getUnPath());
                                if (resLayout == null) {
                                    Logger2.info(TAG, "load ----> is null");
                                } else {
                                    // The element rows are loaded once per source page and shared
                                    // by all targets. copyAlbum re-stamps their owner ids before
                                    // each insert.
                                    CopyOnWriteArrayList<ElementRelationInfo> elements = new CopyOnWriteArrayList<>(
                                            AlbumDatabaseManager.INSTANCE.getElementDao().findOrderedByPage(
                                                    pageRelationInfo.getOrderId(), pageRelationInfo.getUserId(),
                                                    pageRelationInfo.getAlbumId(), pageRelationInfo.getSheetId(),
                                                    pageRelationInfo.getPageId()));
                                    for (StudentAlbumItem studentAlbumItem : items) {
                                        // The target row is keyed by the target's order, child and
                                        // album but by the source's sheet and page ids. So only an
                                        // album holding a page with the same ids can receive the
                                        // copy.
                                        PageRelationInfo targetInfo = AlbumDatabaseManager.INSTANCE.getPageDao().findByKeys(
                                                studentAlbumItem.getOrderId(), studentAlbumItem.getChildId(),
                                                studentAlbumItem.getAlbumId(), pageRelationInfo.getSheetId(),
                                                pageRelationInfo.getPageId());
                                        if (targetInfo == null) {
                                            Logger2.info(TAG, "pageRelationInfo ----> is null");
                                        } else {
                                            String targetPath = AlbumZipManager.getInstance().getAlbumPath(targetInfo.getOrderId());
                                            if (targetPath == null) {
                                                Logger2.info(TAG, "path ----> is null");
                                            } else {
                                                // The target album is loaded afresh for each item,
                                                // even when two items share an order.
                                                LQAlbum targetAlbum = AlbumUtils.loadAlbum(targetPath);
                                                if (targetAlbum == null) {
                                                    Logger2.info(TAG, "album ----> is null");
                                                } else {
                                                    LQAlbumPage page = null;
                                                    boolean pageFound = false;
                                                    // Same two-level search as for the source page, here
                                                    // for the target page's id in the target album.
                                                    for (LQAlbumSheet sheet : targetAlbum.getSheets()) {
                                                        if (pageFound) {
                                                            break;
                                                        }
                                                        if (sheet != null) {
                                                            int size = sheet.getPages().size();
                                                            for (int i = 0; i < size; i++) {
                                                                LQAlbumPage albumPage = (LQAlbumPage) sheet.getPages().get(i);
                                                                if (Objects.equals(targetInfo.getPageId(), albumPage.getId())) {
                                                                    page = albumPage;
                                                                    pageFound = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (page == null) {
                                                        Logger2.info(TAG, "page ----> is null");
                                                    } else if (!Objects.equals(basePage.getLayout().getId(), page.getLayout().getId())
                                                            || page.getLayout().getVersion() != basePage.getLayout().getVersion()) {
                                                        // Reached when either the layout id or the version
                                                        // differs; for example, the same id at version 3 on
                                                        // the target and version 4 on the source. The album
                                                        // JSON is saved only if setLayout returns true, and
                                                        // rows are copied only after that save succeeds.
                                                        Boolean pageSuccess = page.setLayout(resLayout);
                                                        if (pageSuccess != null && pageSuccess) {
                                                            if (!AlbumLayoutUtils.INSTANCE.saveAlbumJson(targetAlbum, targetInfo, targetPath)) {
                                                                Logger2.info(TAG, "encodeSuccess ----> is null");
                                                            } else {
                                                                copyAlbum(targetInfo, pageRelationInfo, studentAlbumItem, elements);
                                                            }
                                                        } else {
                                                            Logger2.info(TAG, "pageSuccess ----> is null");
                                                        }
                                                    } else {
                                                        // Layout id and version match, so the target already
                                                        // uses the source's layout and only the rows are
                                                        // copied.
                                                        Logger2.info(TAG, "page.layout == basePage.layout");
                                                        copyAlbum(targetInfo, pageRelationInfo, studentAlbumItem, elements);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Logger2.info(TAG, "baseAlbum ----> is null");
                        }
                    }
                }
                GrowQuickCopyPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        CopyView view = GrowQuickCopyPresenter.this.getView();
                        if (view != null) {
                            view.applySuccess();
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception exc) {
                // Any exception from the loop above lands here and turns the whole run into
                // applyFail.
                Logger2.info(TAG, "error ----> " + exc);
                GrowQuickCopyPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        CopyView view = GrowQuickCopyPresenter.this.getView();
                        if (view != null) {
                            view.applyFail();
                        }
                    }
                });
            }
        });
    }

    /**
     * The target page row takes the source's diff, version and last-modified user and time. The
     * element rows are reassigned to the target's album, order and child and inserted with all
     * their columns as new rows, so each copy gets a row id of its own.
     */
    private void copyAlbum(PageRelationInfo target, PageRelationInfo source, StudentAlbumItem studentAlbumItem, CopyOnWriteArrayList<ElementRelationInfo> copyOnWriteArrayList) {
        // Only these four page fields come from the source; the target keeps its own order, user,
        // album, sheet and page ids.
        target.setDiff(source.getDiff());
        target.setVersion(source.getVersion());
        target.setLastModifiedUser(source.getLastModifiedUser());
        target.setLastModifiedTime(source.getLastModifiedTime());
        // The shared rows are re-stamped in place, so after this call they carry this target's
        // ids. The next target's call overwrites them again before its own insert, which is why
        // stamping must come before insertAll.
        int size = copyOnWriteArrayList.size();
        for (int i = 0; i < size; i++) {
            copyOnWriteArrayList.get(i).setAlbumId(studentAlbumItem.getAlbumId());
            copyOnWriteArrayList.get(i).setOrderId(studentAlbumItem.getOrderId());
            copyOnWriteArrayList.get(i).setUserId(studentAlbumItem.getChildId());
        }
        AlbumDatabaseManager albumDatabaseManager = AlbumDatabaseManager.INSTANCE;
        // The target page's existing elements are deleted first, so it ends up with the copied
        // elements only, not both sets.
        albumDatabaseManager.getElementDao().deleteByPage(target);
        albumDatabaseManager.getElementDao().insertAll(copyOnWriteArrayList, -1);
        // The page row is written last, so it takes the source's diff and version only once the
        // copied elements are in place.
        albumDatabaseManager.getPageDao().insertOrUpdate(target);
    }
}
