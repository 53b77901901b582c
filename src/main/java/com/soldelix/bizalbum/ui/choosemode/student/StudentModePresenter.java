/*
 * Builds the student album list on a background thread from the page, album, element and order
 * stores, and pushes live store changes to the view. loadAlbumData turns each related page into
 * one item whose progress is -1 as the not-loaded marker, caching album names and page counts per
 * album id. It then sorts the items and delivers them with the paid-order map. onCreate registers
 * three change listeners, for progress, page state and child name, and onDestroy removes the same
 * instances, so the two calls must be paired.
 */
package com.soldelix.bizalbum.ui.choosemode.student;

import android.text.TextUtils;

import com.soldelix.bizalbum.model.StudentAlbumItem;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import album.storage.AlbumDatabaseManager;
import album.storage.AlbumRelationDao;
import album.storage.ElementRelationDao;
import album.storage.ElementRelationInfo;
import album.storage.OrderDao;
import album.storage.OrderRecord;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.data.base.BaseDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 学生相册模式presenter
 */
public final class StudentModePresenter extends BasePresenter<StudentModeView> {
    private final String tag = "StudentModePresenter";

    /**
     * The stores are fetched once from the database manager singleton and shared with the listener
     * classes through the static accessors below.
     */
    private final AlbumRelationDao albumStore;
    private final PageRelationDao pageCountStore;
    private final ElementRelationDao progressStore;
    private final OrderDao nameStore;

    /**
     * The listeners are kept as fields so that onDestroy removes exactly the instances onCreate
     * added.
     */
    private final BaseDao.ChangeListener<Long, ElementRelationInfo> progressListener;
    private final BaseDao.ChangeListener<Long, PageRelationInfo> pageStateListener;
    private final BaseDao.ChangeListener<String, OrderRecord> childNameListener;

    public StudentModePresenter(StudentModeView view) {
        super(view);
        albumStore = AlbumDatabaseManager.INSTANCE.getAlbumRelationDao();
        pageCountStore = AlbumDatabaseManager.INSTANCE.getPageRelationDao();
        progressStore = AlbumDatabaseManager.INSTANCE.getElementRelationDao();
        nameStore = AlbumDatabaseManager.INSTANCE.getAlbumOrderDao();
        progressListener = new ProgressListener<>(this, view);
        pageStateListener = new PageStateListener<>(this, view);

        // The name is read on the thread that raised the change, and only the view call is posted;
        // the change key is the order id passed to onChildNameChanged.
        childNameListener = (type, localId, index) -> {
            String userName = nameStore.getUserName(localId);
            postIfViewAlive(() -> {
                StudentModeView studentModeView = view;
                if (null != studentModeView) {
                    studentModeView.onChildNameChanged(localId, userName);
                }
            });
        };
    }

    // accessors for the listener classes
    public static ElementRelationDao getProgressStore(StudentModePresenter presenter) {
        return presenter.progressStore;
    }

    public static PageRelationDao getPageCountStore(StudentModePresenter presenter) {
        return presenter.pageCountStore;
    }

    /**
     * 加载相册数据
     */
    public void loadAlbumData() {
        ThreadManager.getInstance().executeWithCallback(() -> {
            List<StudentAlbumItem> albumItems = new ArrayList<>();
            Map<String, Integer> pageCountMap = new LinkedHashMap<>();
            Map<String, String> albumNameMap = new LinkedHashMap<>();
            // Paid-order flags are read once, before the loop, and delivered together with the
            // list.
            HashMap<String, Boolean> paidOrders = pageCountStore.getOrderStateMap();
            List<PageRelationInfo> pageInfos = pageCountStore.findRelatedPages();
            for (PageRelationInfo info : pageInfos) {
                String albumName;
                // Album names are looked up once per album id, so three pages of one album cost
                // one lookup; a null cached by the first lookup becomes an empty string on later
                // pages of that album.
                if (albumNameMap.containsKey(info.getAlbumId())) {
                    albumName = albumNameMap.get(info.getAlbumId());
                    if (albumName == null) {
                        albumName = "";
                    }
                } else {
                    albumName = AlbumDatabaseManager.INSTANCE.getAlbumDao().getAlbumName(info.getAlbumId());
                    albumNameMap.put(info.getAlbumId(), albumName);
                }
                // 96: progress and page count keep their defaults
                StudentAlbumItem item = new StudentAlbumItem(info.getOrderId(), info.getAlbumId(),
                        info.getUserId(), info.getSheetId(), info.getPageId(), -1.0f, 0, albumName,
                        info.getWidth(), info.getHeight());
                // Page counts are cached the same way, so countByAlbumId runs once per album id.
                if (pageCountMap.containsKey(info.getAlbumId())) {
                    Integer pageCount = pageCountMap.get(info.getAlbumId());
                    item.setPageCount(null == pageCount ? 0 : pageCount);
                } else {
                    item.setPageCount(albumStore.countByAlbumId(info.getAlbumId()));
                    pageCountMap.put(info.getAlbumId(), item.getPageCount());
                }
                String childName = nameStore.getUserName(info.getOrderId());
                // An empty or null name leaves the item's default child name in place.
                if (!TextUtils.isEmpty(childName)) {
                    item.setChildName(childName);
                }
                albumItems.add(item);
            }
            // The order comes from StudentAlbumItem's own comparison.
            kotlin.collections.CollectionsKt.sort(albumItems);

            postIfViewAlive(() -> {
                StudentModeView view = getView();
                if (null != view) {
                    view.showAlbumData(albumItems, paidOrders);
                }
            });
        }, e -> {
            // On failure the view still gets a call, with a null list and an empty paid map, so
            // showAlbumData must accept a null list.
            Logger2.d(tag, "load Album Data Error", e);
            postIfViewAlive(() -> {
                StudentModeView view = getView();
                if (null != view) {
                    view.showAlbumData(null, new HashMap<String, Boolean>());
                }
            });
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each listener is registered with type 2, and removal uses the same type.
        progressStore.addListener(2, progressListener);
        pageCountStore.addListener(2, pageStateListener);
        nameStore.addListener(2, childNameListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        progressStore.removeListener(2, progressListener);
        pageCountStore.removeListener(2, pageStateListener);
        nameStore.removeListener(2, childNameListener);
    }
}
