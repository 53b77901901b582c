/*
 * Builds lists of date headers and photos for a SmartDataListener, doing the work on an RxJava io
 * thread and delivering results on the Android main thread. loadPhotosFrom reads every photo from
 * the PhotoDao, and loadPhotosInRange takes a slice of a caller's list; both replace displayItems.
 * loadChildPhotos and filterPhotos work on a copy of displayItems and only report their result to
 * the view. loadPhotosFrom and filterPhotos share one Disposable, so starting either cancels any
 * pending run of both. The scale, column and start-time fields are held behind public getters and
 * setters, and only startTime is read here.
 */
package com.soldelix.bizalbum.ui.smart;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.memory.R;
import app.album.check.CheckAlbumService;
import app.util.AppUtils;
import app.service.ServiceManager;

import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.DateUtils;
import com.soldelix.tonot.uibase.BasePresenter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public final class SmartPresenter extends BasePresenter<SmartDataListener> {
    /**
     * Copied for the callables in loadChildPhotos and filterPhotos. Replaced only by
     * loadPhotosInRange and loadPhotosFrom; the filters never change it.
     */
    private final ArrayList<Object> displayItems = new ArrayList<>();
    /**
     * Held so the next loadPhotosFrom or filterPhotos call can dispose the earlier pipeline.
     * loadChildPhotos and loadPhotosInRange are not tracked and cannot be cancelled from here.
     */
    private Disposable loadDisposable;
    /**
     * columnCount, minScale, scale and startScale are only stored and returned through their
     * setters and getters; no method here reads them.
     */
    private int columnCount;
    private float minScale;
    private PhotoDao photoDao;
    private float scale;
    private long startTime;
    private float startScale;

    public SmartPresenter(SmartDataListener view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "View");
        StorageManager groupCore = StorageManager.getInstance();
        Intrinsics.checkNotNullExpressionValue(groupCore, "GroupCore.getInstance()");
        PhotoDao dao = groupCore.getPhotoDao();
        Intrinsics.checkNotNullExpressionValue(dao, "GroupCore.getInstance().photoDao");
        // The DAO is fetched once here from the shared StorageManager and reused by every
        // loadPhotosFrom call.
        this.photoDao = dao;
        this.scale = 1.0f;
        // startTime stays at the moment of creation until setStartTime changes it. The today, week
        // and month filters therefore measure from that moment, not from when filterPhotos runs.
        this.startTime = System.currentTimeMillis();
    }

    @SuppressLint({"CheckResult"})
    public final void loadChildPhotos(String childId) {
        Intrinsics.checkNotNullParameter(childId, "childId");
        // Copied on the calling thread so the io thread never iterates the live list while a
        // main-thread callback clears and refills it.
        final ArrayList<Object> snapshot = new ArrayList<>(getDisplayItems());
        Observable.fromCallable(new Callable<List<? extends Object>>() {
            @Override
            public final List<Object> call() {
                List childPhotoList = new ArrayList();
                Iterator<Object> it = snapshot.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    if (next instanceof PhotoInfo) {
                        String md5 = ((PhotoInfo) next).getMd5();
                        if (md5 != null) {
                            // Looked up once per photo. Photos without an md5 are skipped, and
                            // date strings fail the instanceof check, so neither is ever queried.
                            Set<String> checkedIds = ServiceManager.getInstance().getService(CheckAlbumService.class).getCheckedIds(md5);
                            if (checkedIds.contains(childId)) {
                                childPhotoList.add(next);
                            }
                        }
                    }
                }
                ArrayList<Object> items = new ArrayList<>();
                CollectionsKt.sortWith(childPhotoList, ChildPhotoTimeDescComparator.instance);
                long time = 0;
                // a date header goes before the first photo of each day
                for (PhotoInfo photo : (List<PhotoInfo>) childPhotoList) {
                    if (!DateUtils.isSameDay(time, photo.getTime())) {
                        items.add(DateUtils.formatChineseDate(photo.getTime()));
                        time = photo.getTime();
                    }
                    items.add(photo);
                }
                return items;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<? extends Object>>() {
            @Override
            public final void accept(List<? extends Object> list) {
                SmartDataListener view = SmartPresenter.this.getView();
                // The view may be gone by the time the result arrives, and the list is then
                // discarded.
                if (view != null) {
                    Intrinsics.checkNotNullExpressionValue(list, "item");
                    view.onListChanged(list);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable error) {
                SmartPresenter.this.postIfViewAlive(new UpdateChildErrorLogger(error));
            }
        });
    }

    @SuppressLint({"CheckResult"})
    public final void loadPhotosInRange(List<?> anys, int start, int end, int selectStart, int selectEnd, boolean isSelect) {
        Intrinsics.checkNotNullParameter(anys, "anys");
        Observable.fromCallable(new FilterPhotosCallable(anys, start, end)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<? extends Object>>() {
            @Override
            public final void accept(List<? extends Object> list) {
                // displayItems is replaced before the view check, so it changes even when no view
                // is attached; loadPhotosFrom replaces it only while a view exists.
                SmartPresenter.this.getDisplayItems().clear();
                SmartPresenter.this.getDisplayItems().addAll(list);
                SmartDataListener view = SmartPresenter.this.getView();
                if (view != null) {
                    Intrinsics.checkNotNullExpressionValue(list, "item");
                    view.onSelectionChanged(list, selectStart, selectEnd, isSelect);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable error) {
                SmartPresenter.this.postIfViewAlive(new ApplyErrorLogger(error));
            }
        });
    }

    public final ArrayList<Object> getDisplayItems() {
        return this.displayItems;
    }

    public final int getColumnCount() {
        return this.columnCount;
    }

    public final float getMinScale() {
        return this.minScale;
    }

    public final float getScale() {
        return this.scale;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final float getStartScale() {
        return this.startScale;
    }

    public final void loadPhotosFrom(PhotoInfo photoInfo) {
        Intrinsics.checkNotNullParameter(photoInfo, "photoInfo");
        Disposable disposable = this.loadDisposable;
        // Disposing the previous pipeline, whether it came from an earlier loadPhotosFrom or from
        // filterPhotos, stops its result from reaching the view after this newer request.
        if (disposable != null && disposable != null) {
            disposable.dispose();
        }
        this.loadDisposable = Observable.fromCallable(new Callable<List<Object>>() {
            @Override
            public final List<Object> call() {
                // The DAO list is copied before iterating and used in the order it is returned. No
                // sort is applied, so headers follow whatever day order the DAO gives.
                ArrayList<PhotoInfo> photos = new ArrayList<>(SmartPresenter.this.photoDao.getPhotoList());
                long time = 0;
                ArrayList<Object> items = new ArrayList<>();
                for (PhotoInfo item : photos) {
                    Intrinsics.checkNotNullExpressionValue(item, "item");
                    if (!DateUtils.isSameDay(time, item.getTime())) {
                        items.add(DateUtils.formatChineseDate(item.getTime()));
                        time = item.getTime();
                    }
                    items.add(item);
                }
                return items;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<Object>>() {
            @Override
            public final void accept(List<Object> list) {
                if (SmartPresenter.this.getView() != null) {
                    SmartPresenter.this.getDisplayItems().clear();
                    SmartPresenter.this.getDisplayItems().addAll(list);
                    SmartDataListener view = SmartPresenter.this.getView();
                    Intrinsics.checkNotNullExpressionValue(list, "item");
                    // photoInfo plays no part in building the list and is only handed back with
                    // it.
                    view.onPhotoUpdated(list, photoInfo);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable error) {
                com.winom.olog.Log.info("SmartPresenter", "load photo ----> " + error);
                // The failure is already logged on the line above, so the posted Runnable carries
                // no work.
                SmartPresenter.this.postIfViewAlive(NoOpRunnable.instance);
            }
        });
    }

    public final void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public final void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final void setStartScale(float startScale) {
        this.startScale = startScale;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Filters the photos in a copy of displayItems by comparing text with localized labels. The
     * loading label passes the copy through unchanged; the today, this-week and this-month labels
     * keep photos in the same day, week or month as startTime; any other text yields an empty
     * list. Matching photos are sorted newest first and regrouped under date headers.
     */
    public final void filterPhotos(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        final ArrayList<Object> snapshot = new ArrayList<>(getDisplayItems());
        Disposable disposable = this.loadDisposable;
        if (disposable != null && disposable != null) {
            disposable.dispose();
        }
        this.loadDisposable = Observable.fromCallable(new Callable<List<Object>>() {
            @Override
            public final List<Object> call() {
                ArrayList<Object> items = new ArrayList<>();
                ArrayList list = new ArrayList();
                // Compared by content with the strings AppUtils.getString returns for each label,
                // so text must match the current label exactly.
                if (TextUtils.equals(text, AppUtils.getString(R.string.loading))) {
                    items.addAll(snapshot);
                } else {
                    Iterator<Object> it = snapshot.iterator();
                    while (it.hasNext()) {
                        Object item = it.next();
                        if (item instanceof PhotoInfo) {
                            // A photo is kept when text names a period and the photo falls in that
                            // period around startTime; otherwise it is dropped.
                            if (TextUtils.equals(text, AppUtils.getString(R.string.today)) && DateUtils.isSameDay(SmartPresenter.this.getStartTime(), ((PhotoInfo) item).getTime())) {
                                list.add(item);
                            } else if (TextUtils.equals(text, AppUtils.getString(R.string.this_weak)) && DateUtils.isSameWeek(SmartPresenter.this.getStartTime(), ((PhotoInfo) item).getTime())) {
                                list.add(item);
                            } else if (TextUtils.equals(text, AppUtils.getString(R.string.this_month)) && DateUtils.isSameMonth(SmartPresenter.this.getStartTime(), ((PhotoInfo) item).getTime())) {
                                list.add(item);
                            }
                        }
                    }
                    // Sorting after filtering means the headers below are built newest first:
                    // photos from Monday and Tuesday get the Tuesday header first.
                    CollectionsKt.sortWith(list, PhotoTimeDescComparator.instance);
                    long time = 0;
                    Iterator photoIterator = list.iterator();
                    while (photoIterator.hasNext()) {
                        PhotoInfo photo = (PhotoInfo) photoIterator.next();
                        Intrinsics.checkNotNullExpressionValue(photo, "item");
                        if (!DateUtils.isSameDay(time, photo.getTime())) {
                            items.add(DateUtils.formatChineseDate(photo.getTime()));
                            time = photo.getTime();
                        }
                        items.add(photo);
                    }
                }
                return items;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<Object>>() {
            @Override
            public final void accept(List<Object> list) {
                if (SmartPresenter.this.getView() != null) {
                    SmartDataListener view = SmartPresenter.this.getView();
                    Intrinsics.checkNotNullExpressionValue(list, "item");
                    // No photo is selected here, so a freshly constructed PhotoInfo goes with the
                    // list; displayItems is not updated.
                    view.onPhotoUpdated(list, new PhotoInfo());
                }
            }
        }, LoadErrorLogger.instance);
    }
}
