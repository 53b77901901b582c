/*
 * Backs the quick-copy screen by reading related album pages from the album database, turning them
 * into StudentAlbumItem rows, and copying one set of pages' diff, version and element edits onto
 * pages with the same page id in the albums the user selected. Each load or apply runs off the
 * calling thread, through ThreadManager or RxJava, and reports back through QuickCopyView. Every
 * callback reads getView() again when it runs, so a view that has gone away simply gets nothing.
 * Between onCreate and onDestroy, two DAO change listeners forward element progress and page-state
 * changes to the view, and both must be registered and unregistered with the same key.
 */
package com.soldelix.bizalbum.ui.quickcopy;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizalbum.model.StudentAlbumItem;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Log;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationDao;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;

import app.data.base.BaseDao;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Presenter for QuickCopy
 */
public final class QuickCopyPresenter extends BasePresenter<QuickCopyView> {
    /**
     * Log tag shared by the error logging in loadAlbumData, loadApplyData and loadPages.
     */
    private final String tag = "QuickCopyPresenter";
    /**
     * 进度变化监听
     */
    private final BaseDao.ChangeListener<Long, ElementRelationInfo> progressListener = new ProgressListener<>(this);
    /**
     * 页组状态变化监听
     */
    private final BaseDao.ChangeListener<Long, PageRelationInfo> pageStateListener = new PageStateListener<>(this);
    /**
     * Only stored here: no code in this class reads it; it is just exposed through getEnabled and
     * setEnabled.
     */
    private boolean enabled;

    /**
     * Constructor
     *
     * @param view QuickCopyView
     */
    public QuickCopyPresenter(QuickCopyView view) {
        // Listener registration does not happen here but waits for onCreate, so a presenter that
        // is never created gets no DAO change events.
        super(view);
    }

    /**
     * 加载满足条件的相册（页组）信息
     */
    public void loadAlbumData() {
        // The whole query runs on a ThreadManager worker; the ExceptionCallback below handles a
        // failure by logging it and reporting null, so the view hears back on both success and
        // failure.
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public void run() {
                final List<StudentAlbumItem> albums = new ArrayList<>();
                // These caches, keyed by album id, live for one run only. Example:
                // findRelatedPages returns three pages of album A, so getAlbumName and
                // countByAlbumId each run once, while getUserName runs three times because child
                // names are not cached.
                Map<String, Integer> pageCount = new LinkedHashMap<>();
                Map<String, String> albumName = new LinkedHashMap<>();
                // One StudentAlbumItem is built per returned row, so an album with several related
                // pages yields several items.
                for (PageRelationInfo info : AlbumDatabaseManager.INSTANCE.getPageRelationDao().findRelatedPages()) {
                    String name;
                    // On a cache hit a stored null name becomes an empty string; the first lookup
                    // for an album passes the name on exactly as getAlbumName returned it.
                    if (albumName.containsKey(info.getAlbumId())) {
                        name = albumName.get(info.getAlbumId());
                        if (name == null) {
                            name = "";
                        }
                    } else {
                        name = AlbumDatabaseManager.INSTANCE.getAlbumDao().getAlbumName(info.getAlbumId());
                        albumName.put(info.getAlbumId(), name);
                    }
                    // The literal 0f and 0 are fixed starting values; page count and child name
                    // are set on the item after construction.
                    StudentAlbumItem item = new StudentAlbumItem(info.getOrderId(), info.getAlbumId(), info.getUserId(), info.getSheetId(), info.getPageId(), 0f, 0, name, info.getWidth(), info.getHeight());
                    if (pageCount.containsKey(info.getAlbumId())) {
                        Integer count = pageCount.get(info.getAlbumId());
                        item.setPageCount(count != null ? count : 0);
                    } else {
                        // countByAlbumId takes only the album id, so every item of one album gets
                        // the same count.
                        item.setPageCount(AlbumDatabaseManager.INSTANCE.getAlbumRelationDao().countByAlbumId(info.getAlbumId()));
                        pageCount.put(info.getAlbumId(), item.getPageCount());
                    }
                    String childName = AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().getUserName(info.getOrderId());
                    // A null or empty name leaves the item's child name as StudentAlbumItem sets
                    // it by default.
                    if (!TextUtils.isEmpty(childName)) {
                        item.setChildName(childName);
                    }
                    albums.add(item);
                }
                // Sorts in place by StudentAlbumItem's natural ordering, so the view receives the
                // items already ordered.
                CollectionsKt.sort(albums);
                // The finished list is captured by the runnable, and getView() is read again
                // inside because the view can be gone by the time it runs.
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        QuickCopyView quickCopyView = getView();
                        if (quickCopyView != null) {
                            quickCopyView.loadDataFinish(albums);
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                // A failure is reported as null, which differs from the empty list that a query
                // with no rows produces.
                Log.exception(tag, "load Album Data Error", e);
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        QuickCopyView quickCopyView = getView();
                        if (quickCopyView != null) {
                            quickCopyView.loadDataFinish(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * 加载可应用的数据信息
     *
     * @param infos ArrayList PageRelationInfo
     */
    public void loadApplyData(final ArrayList<PageRelationInfo> infos) {
        // Created before the empty check so the same list object serves the early return, the
        // worker's result and the error callback.
        final List<StudentAlbumItem> items = new ArrayList<>();
        // With no input, the view is answered at once on the calling thread with the empty list,
        // and no background work starts.
        if (infos.isEmpty()) {
            QuickCopyView quickCopyView = getView();
            if (quickCopyView != null) {
                quickCopyView.loadApplyDataFinish(items);
            }
            return;
        }
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public void run() {
                PageRelationDao dao = AlbumDatabaseManager.INSTANCE.getPageRelationDao();
                Map<String, Integer> pageCount = new LinkedHashMap<>();
                Map<String, String> albumName = new LinkedHashMap<>();
                // Only the first entry is consulted: its album id and order id select the pages to
                // show, and the other entries of infos do not change the query.
                PageRelationInfo pageRelationInfo = infos.get(0);
                // Builds items with the same steps as loadAlbumData, including its per-album
                // caches for name and page count.
                for (PageRelationInfo info : dao.findByAlbumAndOrder(pageRelationInfo.getAlbumId(), pageRelationInfo.getOrderId())) {
                    String name;
                    if (albumName.containsKey(info.getAlbumId())) {
                        name = albumName.get(info.getAlbumId());
                        if (name == null) {
                            name = "";
                        }
                    } else {
                        name = AlbumDatabaseManager.INSTANCE.getAlbumDao().getAlbumName(info.getAlbumId());
                        albumName.put(info.getAlbumId(), name);
                    }
                    StudentAlbumItem item = new StudentAlbumItem(info.getOrderId(), info.getAlbumId(), info.getUserId(), info.getSheetId(), info.getPageId(), 0f, 0, name, info.getWidth(), info.getHeight());
                    if (pageCount.containsKey(info.getAlbumId())) {
                        Integer count = pageCount.get(info.getAlbumId());
                        item.setPageCount(count != null ? count : 0);
                    } else {
                        item.setPageCount(AlbumDatabaseManager.INSTANCE.getAlbumRelationDao().countByAlbumId(info.getAlbumId()));
                        pageCount.put(info.getAlbumId(), item.getPageCount());
                    }
                    String childName = AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().getUserName(info.getOrderId());
                    if (!TextUtils.isEmpty(childName)) {
                        item.setChildName(childName);
                    }
                    items.add(item);
                }
                CollectionsKt.sort(items);
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        QuickCopyView quickCopyView = getView();
                        if (quickCopyView != null) {
                            quickCopyView.loadApplyDataFinish(items);
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                // Unlike loadAlbumData, the view receives the items list rather than null, holding
                // whatever was added before the exception.
                Log.exception(tag, "load Album Data Error", e);
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        QuickCopyView quickCopyView = getView();
                        if (quickCopyView != null) {
                            quickCopyView.loadApplyDataFinish(items);
                        }
                    }
                });
            }
        });
    }


    /**
     * 加载页组数据
     *
     * @param studentAlbumItem StudentAlbumItem
     */
    @SuppressLint("CheckResult")
    public void loadPages(StudentAlbumItem studentAlbumItem) {
        // fromCallable runs PageLoader on the RxJava io scheduler and delivers the list or the
        // error on the Android main thread. The Disposable returned by subscribe is dropped, which
        // is what the CheckResult suppression covers.
        Observable.fromCallable(new PageLoader<>(studentAlbumItem))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<PageRelationInfo>>() {
                    @Override
                    public void accept(List<PageRelationInfo> items) {
                        // The view is read at delivery time, so a view that has gone away drops
                        // the result.
                        QuickCopyView quickCopyView = getView();
                        if (quickCopyView != null) {
                            quickCopyView.loadPageSuccess(items);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.exception(tag, "load page fail", throwable);
                        QuickCopyView quickCopyView = getView();
                        if (quickCopyView != null) {
                            quickCopyView.loadPageFail();
                        }
                    }
                });
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 应用页组数据
     *
     * @param pageRelationInfos ArrayList PageRelationInfo
     * @param items             ArrayList StudentAlbumItem
     */
    public void applyPageRelations(final ArrayList<PageRelationInfo> pageRelationInfos, final ArrayList<StudentAlbumItem> items) {
        // Works in three phases on a worker: snapshot the source pages and their elements, match
        // target pages and elements by id and overwrite their fields, then write every change in
        // two batch updates.
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public void run() {
                PageRelationDao pageRelationDao = AlbumDatabaseManager.INSTANCE.getPageRelationDao();
                ElementRelationDao elementRelationDao = AlbumDatabaseManager.INSTANCE.getElementRelationDao();
                // Source pages are keyed by page id, so a later entry with a repeated page id
                // replaces an earlier one.
                Map<String, PageRelationInfo> pageRelationInfoMap = new HashMap<>();
                // Source elements are read before any target is modified, so the copy uses their
                // state from before this apply.
                Map<String, List<ElementRelationInfo>> elementMap = new HashMap<>();
                List<PageRelationInfo> mapModifiedPages = new ArrayList<>();
                List<ElementRelationInfo> modifiedElements = new ArrayList<>();
                for (PageRelationInfo pageRelationInfo : pageRelationInfos) {
                    pageRelationInfoMap.put(pageRelationInfo.getPageId(), pageRelationInfo);
                    // findOrderedByPage narrows by order, user, album, sheet and page, so the
                    // elements come from the source page's own keys.
                    elementMap.put(pageRelationInfo.getPageId(),
                            elementRelationDao.findOrderedByPage(pageRelationInfo.getOrderId(),
                                    pageRelationInfo.getUserId(),
                                    pageRelationInfo.getAlbumId(),
                                    pageRelationInfo.getSheetId(),
                                    pageRelationInfo.getPageId()));
                }
                // Each selected item gives an order id, child id and album id, and all pages under
                // those keys are loaded as candidate targets.
                for (StudentAlbumItem albumItem : items) {
                    List<PageRelationInfo> pageRelationInfoList = pageRelationDao.findByOrderUserAlbum(
                            albumItem.getOrderId(),
                            albumItem.getChildId(),
                            albumItem.getAlbumId());
                    for (PageRelationInfo pageRelationInfo : pageRelationInfoList) {
                        // Matching is by page id only. Example: with source pages P1 and P2 and a
                        // target album holding P1 and P3, only P1 is modified.
                        PageRelationInfo info = pageRelationInfoMap.get(pageRelationInfo.getPageId());
                        if (info != null) {
                            // The target page takes its diff, version, last-modified user and
                            // last-modified time from the source; its other fields keep their
                            // stored values.
                            pageRelationInfo.setDiff(info.getDiff());
                            pageRelationInfo.setVersion(info.getVersion());
                            pageRelationInfo.setLastModifiedUser(info.getLastModifiedUser());
                            pageRelationInfo.setLastModifiedTime(info.getLastModifiedTime());
                            mapModifiedPages.add(pageRelationInfo);
                            List<ElementRelationInfo> elementRelationInfos = elementMap.get(pageRelationInfo.getPageId());
                            // A source page with no elements updates only the page row, and
                            // element copying is skipped.
                            if (elementRelationInfos != null && !elementRelationInfos.isEmpty()) {
                                Map<String, ElementRelationInfo> elementRelationInfoMap = new HashMap<>();
                                for (ElementRelationInfo elementRelationInfo : elementRelationInfos) {
                                    elementRelationInfoMap.put(elementRelationInfo.getChildElementId(), elementRelationInfo);
                                }
                                // The target page's current elements are read with its own keys
                                // and then matched to the source elements by child element id.
                                List<ElementRelationInfo> elementRelationInfoList = elementRelationDao.findOrderedByPage(
                                        pageRelationInfo.getOrderId(),
                                        pageRelationInfo.getUserId(),
                                        pageRelationInfo.getAlbumId(),
                                        pageRelationInfo.getSheetId(),
                                        pageRelationInfo.getPageId());
                                for (ElementRelationInfo elementRelationInfo : elementRelationInfoList) {
                                    ElementRelationInfo tmp = elementRelationInfoMap.get(elementRelationInfo.getChildElementId());
                                    if (tmp != null) {
                                        // Copies md5, path, edited flag and local size; the target
                                        // element keeps its own ids and keys.
                                        elementRelationInfo.setMd5(tmp.getMd5());
                                        elementRelationInfo.setPath(tmp.getPath());
                                        elementRelationInfo.setEdited(tmp.getEdited());
                                        elementRelationInfo.setLocalHeight(tmp.getLocalHeight());
                                        elementRelationInfo.setLocalWidth(tmp.getLocalWidth());
                                        modifiedElements.add(elementRelationInfo);
                                    }
                                }
                            }
                        }
                    }
                }
                // Batch writes run only when something matched, pages before elements; if
                // updatePages throws, updateElements is not reached and the error callback runs.
                if (!mapModifiedPages.isEmpty()) {
                    pageRelationDao.updatePages(mapModifiedPages);
                }
                if (!modifiedElements.isEmpty()) {
                    elementRelationDao.updateElements(modifiedElements);
                }
                // applySuccess is posted only after both updates have returned without an
                // exception.
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        QuickCopyView quickCopyView = getView();
                        if (quickCopyView != null) {
                            quickCopyView.applySuccess();
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                // Any exception from the lookups or updates reaches the view as applyFail.
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        QuickCopyView quickCopyView = getView();
                        if (quickCopyView != null) {
                            quickCopyView.applyFail();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Listeners are registered only when the album relation store reports ready, and key 2 is
        // passed to both DAOs.
        if (AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            AlbumDatabaseManager.INSTANCE.getElementRelationDao().registerListener(2, progressListener);
            AlbumDatabaseManager.INSTANCE.getPageRelationDao().registerListener(2, pageStateListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Readiness is checked again, and the same listener instances and key are passed so
        // unregistering matches what onCreate registered.
        if (AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            AlbumDatabaseManager.INSTANCE.getElementRelationDao().unregisterListener(2, progressListener);
            AlbumDatabaseManager.INSTANCE.getPageRelationDao().unregisterListener(2, pageStateListener);
        }
    }

    /**
     * A static nested class that reaches the presenter through its own field instead of an
     * implicit outer reference.
     */
    private static final class ProgressListener<K, T> implements BaseDao.ChangeListener<Long, ElementRelationInfo> {
        private final QuickCopyPresenter presenter;

        ProgressListener(QuickCopyPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onChanged(int type, Long localId, int count) {
            // localId is the changed row id, and the row is read again from the element DAO; type
            // and count are ignored, and a row that is not found posts nothing.
            ElementRelationInfo info = AlbumDatabaseManager.INSTANCE.getElementRelationDao().findByRowId(localId);
            if (info != null) {
                presenter.postIfViewAlive(new ProgressRunnable(info, this));
            }
        }

        /**
         * Carries the element read when the change was reported, while the view is resolved only
         * when the runnable runs.
         */
        private static final class ProgressRunnable implements Runnable {
            final ProgressListener listener;
            final ElementRelationInfo info;

            ProgressRunnable(ElementRelationInfo info, ProgressListener listener) {
                this.info = info;
                this.listener = listener;
            }

            @Override
            public void run() {
                QuickCopyView quickCopyView = listener.presenter.getView();
                if (quickCopyView != null) {
                    quickCopyView.onProgressChanged(info);
                }
            }
        }
    }

    private static final class PageStateListener<K, T> implements BaseDao.ChangeListener<Long, PageRelationInfo> {
        private final QuickCopyPresenter presenter;

        PageStateListener(QuickCopyPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onChanged(int type, Long localId, int count) {
            // A null state means no row was found for localId, and nothing is posted.
            Pair<String, Boolean> state = AlbumDatabaseManager.INSTANCE.getPageRelationDao().findByRowIdState(localId);
            if (state != null) {
                presenter.postIfViewAlive(new PageStateRunnable(state, this));
            }
        }

        private static final class PageStateRunnable implements Runnable {
            final Pair<String, Boolean> state;
            final PageStateListener listener;

            PageStateRunnable(Pair<String, Boolean> state, PageStateListener listener) {
                this.state = state;
                this.listener = listener;
            }

            @Override
            public void run() {
                QuickCopyView quickCopyView = listener.presenter.getView();
                if (quickCopyView != null) {
                    // Only the String half of the pair is passed on; the Boolean is not used here.
                    quickCopyView.onPageStateChanged(state.getFirst());
                }
            }
        }
    }

    /**
     * The Callable behind loadPages; call runs on the io scheduler that loadPages sets.
     */
    private static final class PageLoader<V> implements Callable<List<PageRelationInfo>> {
        final StudentAlbumItem item;

        PageLoader(StudentAlbumItem item) {
            this.item = item;
        }

        @Override
        public List<PageRelationInfo> call() {
            // Queries by the item's order id, child id and album id, and findNonEmptyDiffPages
            // decides which pages come back.
            return AlbumDatabaseManager.INSTANCE.getPageRelationDao().findNonEmptyDiffPages(item.getOrderId(), item.getChildId(), item.getAlbumId());
        }
    }
}
