/*
 * Drives the album-commit screen through a chain of background steps: loadOrderList fetches a
 * class's orders and registers one zip package per order, downloadZips fetches those packages one
 * after another, loadAlbumPackages inspects the unpacked albums and queries templates, layouts and
 * fonts, and startProcessing builds the albums. Every network call blocks, so each step runs
 * inside a ThreadManager task or on the io scheduler and reaches the view only through
 * postIfViewAlive. orderItems and the helper from setAlbumOpenHelper are shared by the later
 * steps. commitAlbums and checkAlbumPack are separate requests.
 */
package com.soldelix.growalbum.ui.albumcommit;

import android.annotation.SuppressLint;
import android.content.Context;

import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizalbum.model.QueryOrderResponse;
import com.soldelix.bizalbum.model.WaitCommitDataItem;
import com.soldelix.bizgroup.event.AlbumSubmitEvent;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.growalbum.model.AlbumZipItem;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.model.QueryTemplatItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.ListResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.libmediaeffect.album.LQAlbum;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPageBackground;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumSheet;
import com.soldelix.tonot.uibase.BasePresenter;

import album.batch.AlbumUtils;
import album.batch.AlbumZipUtils;
import app.album.db.AlbumDatabaseManager;
import app.album.render.AlbumBuilder;
import app.album.render.AlbumOpenHelper;
import app.album.render.AlbumZipManager;
import app.data.local.AlbumBackgroundDao;
import app.data.local.AlbumBackgroundInfo;
import app.util.AppProperties;
import album.api.AlbumApi;
import app.album.pack.FontPackManager;


import kotlin.Unit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 提交Album Presenter
 */
public final class AlbumCommitPresenter extends BasePresenter<AlbumCommitView> implements Downloadable.OnTaskChangeListener {

    private final String TAG = "AlbumCommitPresenter";

    /**
     * Created once per presenter; every call on it uses blockingFirst, and each call site runs
     * inside a ThreadManager task or on the RxJava io scheduler.
     */
    private final IGrowAlbumService mService = RetrofitClient.instance().createApiService(IGrowAlbumService.class);
    /**
     * Each loadOrderList response is appended here and nothing in this class removes entries;
     * loadAlbumPackages and processAlbums both walk it, so it sets how many packages are inspected
     * and how many albums are built.
     */
    private final List<QueryOrderItem> orderItems = new ArrayList<>();
    private QueryOrderResponse queryOrderResponse = new QueryOrderResponse();
    /**
     * Supplied through setAlbumOpenHelper; startProcessing reports failure while it is null.
     */
    private AlbumOpenHelper mAlbumOpenHelper;

    public AlbumCommitPresenter(AlbumCommitView view) {
        super(view);
    }

    /**
     * Clears the album database, then builds one album per order with at most five
     * AlbumProcessTasks in flight, and reports success only after every task has released its
     * permit.
     */
    private void processAlbums() {
        // Synchronized because the tasks add their builders from several worker threads at once.
        final List<AlbumBuilder> list = Collections.synchronizedList(new ArrayList<AlbumBuilder>());
        AlbumDatabaseManager.INSTANCE.clearAll();
        AlbumOpenHelper helper = mAlbumOpenHelper;
        if (helper != null) {
            // at most 5 orders are processed at the same time
            Semaphore semaphore = new Semaphore(5);
            for (QueryOrderItem item : orderItems) {
                // The permit is taken before submitting, so with 12 orders the first five start at
                // once and the sixth waits here until a running task releases.
                semaphore.acquireUninterruptibly();
                ThreadManager.getInstance().execute(new AlbumProcessTask(helper, item, semaphore, this, list));
            }
            // All five permits can only be back once every submitted task has finished, so this is
            // the join point before the view is told.
            semaphore.acquireUninterruptibly(5);
        }
        postIfViewAlive(new Runnable() {
            @Override
            public final void run() {
                AlbumCommitView view = getView();
                if (view != null) {
                    AlbumCommitView.DefaultCalls.loadDataFinishDefault(view, true, false, 2, null);
                }
            }
        });
    }

    /**
     * Works out what the downloaded albums still need: missing page backgrounds become a template
     * request, then layouts and fonts are queried. If anything is left to fetch, the loading view
     * is shown; otherwise album building starts. Each failing query ends in loadDataFinish(false).
     */
    private void loadAlbumPackages() {
        long start = System.currentTimeMillis();
        List<IGrowAlbumService.LayoutOrBgData> list = new ArrayList<>();
        AlbumBackgroundDao dao = DataCenter.getScriptStore();
        for (QueryOrderItem item : orderItems) {
            Downloadable zipItem = AlbumZipManager.getInstance().findZipItem(item.getOrderId());
            if (zipItem != null) {
                // A package that does not load has its unzip path blanked and adds no backgrounds.
                LQAlbum source = AlbumUtils.loadAlbum(zipItem.getUnZipPath());
                if (source != null) {
                    for (LQAlbumSheet sheet : source.getSheets()) {
                        for (LQAlbumPage page : sheet.getPages()) {
                            LQAlbumPageBackground lqAlbumPageBackground;
                            if (page != null && page.isValid() && (lqAlbumPageBackground = page.getBackground()) != null) {
                                // A background is identified by id plus version; only pairs whose
                                // unpacked files are absent go into the template request.
                                AlbumBackgroundInfo backgroundInfo = dao.findByIdAndVersion(lqAlbumPageBackground.getId(), lqAlbumPageBackground.getVersion());
                                if (!MediaUtils.fileExists(backgroundInfo.getUnPath())) {
                                    list.add(new IGrowAlbumService.LayoutOrBgData(lqAlbumPageBackground.getId(), lqAlbumPageBackground.getVersion()));
                                }
                            }
                        }
                    }
                } else {
                    zipItem.setUnZipPath("");
                }
            }
        }
        QueryTemplatItem templatResponse = null;
        try {
            // A thrown error leaves templatResponse null, which ends this step as a failure just
            // below.
            templatResponse = mService.queryTemplates(new IGrowAlbumService.QueryTemplateData(null, list, null)).blockingFirst();
        } catch (Exception e) {
            com.winom.olog.Log.exception(TAG, "querytemplates fail", e);
        }
        if (templatResponse == null) {
            postIfViewAlive(new Runnable() {
                @Override
                public final void run() {
                    AlbumCommitView view = getView();
                    if (view != null) {
                        AlbumCommitView.DefaultCalls.loadDataFinishDefault(view, false, false, 2, null);
                    }
                }
            });
            return;
        }
        final ArrayList<QueryTemplatItem.LlOrBlItem> items = new ArrayList<>();
        boolean needShowLoading = false;
        AppProperties appProperties = AppProperties.getInstance();
        Context context = appProperties.getContext();
        if (!(templatResponse.getBl() == null || templatResponse.getBl().isEmpty())) {
            for (QueryTemplatItem.LlOrBlItem bgOrLayout : templatResponse.getBl()) {
                // The pm value becomes the md5, which then names the storage location: pm "abc"
                // gives unzip path getFilesDirPath(context)+"abc" and a zip file at that path plus
                // ".zip".
                bgOrLayout.setMd5(bgOrLayout.getPm());
                String path = FileUtils.getFilesDirPath(context) + bgOrLayout.getMd5();
                bgOrLayout.setUnZipPath(path);
                bgOrLayout.setZipFile(new File(path + ".zip"));
                bgOrLayout.setFrom(1);
                // contains relies on LlOrBlItem equality, so an entry repeated in bl is queued
                // once.
                if (!items.contains(bgOrLayout)) {
                    items.add(bgOrLayout);
                }
            }
        }
        ListResponse response = new ListResponse<>();
        try {
            // If the call throws, response keeps the ListResponse built above instead of null, so
            // the data check below still runs on it.
            response = (ListResponse) mService.queryLayouts(new IGrowAlbumService.QueryLayoutRequest(0, null, null, null, 14, null)).blockingFirst();
        } catch (Exception e) {
            com.winom.olog.Log.exception("GrowAlbumHomePresenter", "querylayout fail", e);
        }
        if (response.getData() == null || response.getData().isEmpty()) {
            com.winom.olog.Log.error("GrowAlbumHomePresenter", "response.data.isNullOrEmpty");
            postIfViewAlive(new Runnable() {
                @Override
                public final void run() {
                    AlbumCommitView view = getView();
                    if (view != null) {
                        AlbumCommitView.DefaultCalls.loadDataFinishDefault(view, false, false, 2, null);
                    }
                }
            });
            return;
        }
        HashSet<String> fontMd5s = new HashSet<>();
        AlbumZipUtils albumZipUtils = AlbumZipUtils.INSTANCE;
        // The template items, the still empty fontMd5s set and the layout data are handed over
        // together; the font lookup below uses whatever md5s the set holds afterwards.
        albumZipUtils.collectDownloadItems(items, fontMd5s, response.getData());
        Iterable<FontItem> fontItems = FontPackManager.getInstance().getFonts(fontMd5s);
        // A null font result counts as a query failure, not as an empty font list.
        if (fontItems == null) {
            com.winom.olog.Log.error("GrowAlbumHomePresenter", "query font error");
            postIfViewAlive(new Runnable() {
                @Override
                public final void run() {
                    AlbumCommitView view = getView();
                    if (view != null) {
                        AlbumCommitView.DefaultCalls.loadDataFinishDefault(view, false, false, 2, null);
                    }
                }
            });
            return;
        }
        final List<FontItem> unsucceededFonts = new ArrayList<>();
        // Only fonts not yet marked succeeded are passed to the loading view.
        for (FontItem next : fontItems) {
            if (!next.isSucceed()) {
                unsucceededFonts.add(next);
            }
        }
        com.winom.olog.Log.info(TAG, "parseResponse cost: " + (System.currentTimeMillis() - start));
        // Any template item or unfinished font sends both lists to showPackageLoadingView instead
        // of building albums now.
        if (!items.isEmpty() || !unsucceededFonts.isEmpty()) {
            needShowLoading = true;
        }
        if (!needShowLoading) {
            startProcessing();
        } else {
            postIfViewAlive(new Runnable() {
                @Override
                public final void run() {
                    AlbumCommitView view = getView();
                    if (view != null) {
                        view.showPackageLoadingView(items, unsucceededFonts);
                    }
                }
            });
        }
    }


    /**
     * Detaches this presenter from every zip item the manager holds, whether or not a listener was
     * added to it.
     */
    private void unregisterListeners() {
        AlbumZipManager manager = AlbumZipManager.getInstance();
        for (AlbumZipItem item : manager.getZipItems()) {
            item.removeOnTaskChangeListener(this);
        }
    }

    /**
     * Downloads the packages strictly one at a time. The first item not yet succeeded gets this
     * listener and starts, and the method returns; its onLoadSuccess calls back here to move on.
     * Once a pass finds every item succeeded, listeners are removed and loadAlbumPackages runs on
     * a worker thread.
     */
    private void downloadZips() {
        AlbumZipManager manager = AlbumZipManager.getInstance();
        for (AlbumZipItem item : manager.getZipItems()) {
            if (!item.isSucceed()) {
                item.addOnTaskChangeListener(this);
                item.startDownload();
                return;
            }
            // An item that is already done loses the listener, so it no longer calls back.
            item.removeOnTaskChangeListener(this);
        }
        unregisterListeners();
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                loadAlbumPackages();
            }
        });
    }

    /**
     * Called from loadAlbumPackages when nothing needs fetching, and public for outside callers.
     * The helper is checked here before switching threads, so a missing helper fails at once and
     * processAlbums, which clears the album database, never runs.
     */
    public final void startProcessing() {
        if (this.mAlbumOpenHelper == null) {
            com.winom.olog.Log.error(TAG, "mAlbumOpenHelper null");
            postIfViewAlive(new Runnable() {
                @Override
                public final void run() {
                    AlbumCommitView view = getView();
                    if (view != null) {
                        AlbumCommitView.DefaultCalls.loadDataFinishDefault(view, false, false, 2, null);
                    }
                }
            });
            return;
        }
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                processAlbums();
            }
        });
    }

    /**
     * Submits the selected orders for audit on the io scheduler; an empty selection returns
     * without any view callback. Order and child ids fill two lists index by index, so entry i of
     * each comes from the same selected item.
     */
    @SuppressLint("CheckResult")
    public final void commitAlbums(final List<WaitCommitDataItem> selectList, final String classId) {
        io.reactivex.Observable.fromCallable(new Callable() {
            public final void commit() {
                if (selectList.isEmpty()) {
                    return;
                }
                List<String> orderIds = new ArrayList<>();
                List<String> childIds = new ArrayList<>();
                for (WaitCommitDataItem item : selectList) {
                    orderIds.add(item.getOrderId());
                    childIds.add(item.getChildId());
                }
                BaseResponse baseResponse = null;
                try {
                    baseResponse = mService.auditAlbums(new IGrowAlbumService.SubmitAlbumsItem(orderIds, classId, childIds)).blockingFirst();
                } catch (Exception e) {
                    com.winom.olog.Log.exception(TAG, "fail", e);
                }
                // Success needs a response with errCode 0; a thrown call leaves baseResponse null
                // and leads to commitSuccess(false). On success each submitted order's stored
                // state is set to 6 before the view is told.
                if (baseResponse != null && baseResponse.errCode == 0) {
                    for (String orderId : orderIds) {
                        AlbumDatabaseManager.INSTANCE.getAlbumDao().setState(orderId, 6);
                    }
                    postIfViewAlive(new Runnable() {
                        @Override
                        public final void run() {
                            AlbumCommitView view = getView();
                            if (view != null) {
                                view.commitSuccess(true);
                            }
                        }
                    });
                    return;
                }
                postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        AlbumCommitView view = getView();
                        if (view != null) {
                            view.commitSuccess(false);
                        }
                    }
                });
            }

            @Override
            public Object call() {
                commit();
                // subscribe() below passes no consumer, so the returned Unit is not read.
                return Unit.INSTANCE;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe();
    }

    /**
     * Never null: it is set when the presenter is built and only replaced by a non-null result in
     * checkAlbumPack.
     */
    public final QueryOrderResponse getQueryOrderResponse() {
        return this.queryOrderResponse;
    }


    /**
     * Fetches the class's orders, turns each into an AlbumZipItem for the zip manager and starts
     * the sequential downloads. An empty or failed query reports loadDataFinish(false); exceptions
     * escaping the runnable go to the callback below.
     */
    public final void loadOrderList(final String classId, final String orderId, final int type) {
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public final void run() {
                // Runs before the network call, so the database is initialised for this class even
                // when the query fails.
                AlbumDatabaseManager.INSTANCE.initialize(classId, true);
                ListResponse<QueryOrderItem> response = null;
                try {
                    response = mService.queryOrders(new IGrowAlbumService.QueryOrderRequest(classId, orderId, null, type)).blockingFirst();
                } catch (Exception e) {
                    com.winom.olog.Log.exception(TAG, "query Order is Class fail", e);
                }
                if (response != null && !(response.getData() == null || response.getData().isEmpty())) {
                    if (response.getData() != null) {
                        List<QueryOrderItem> list = orderItems;
                        List<QueryOrderItem> data = response.getData();
                        list.addAll(data);
                    }
                    List<AlbumZipItem> zipItems = new ArrayList<>();
                    for (QueryOrderItem item : response.getData()) {
                        // orderId becomes the zip id, the key loadAlbumPackages later passes to
                        // findZipItem; apm becomes the md5, app the path and albumId the pid.
                        AlbumZipItem zipItem = new AlbumZipItem();
                        zipItem.setId(item.getOrderId());
                        zipItem.setMd5(item.getApm());
                        zipItem.setPath(item.getApp());
                        zipItem.setPid(item.getAlbumId());
                        zipItems.add(zipItem);
                    }
                    AlbumZipManager.getInstance().prepareZipItems(zipItems);
                    if (zipItems.isEmpty()) {
                        com.winom.olog.Log.error(TAG, "query album zip error");
                        postIfViewAlive(new Runnable() {
                            @Override
                            public final void run() {
                                AlbumCommitView view = getView();
                                if (view != null) {
                                    AlbumCommitView.DefaultCalls.loadDataFinishDefault(view, false, false, 2, null);
                                }
                            }
                        });
                        return;
                    }
                    downloadZips();
                    return;
                }
                postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        AlbumCommitView view = getView();
                        if (view != null) {
                            AlbumCommitView.DefaultCalls.loadDataFinishDefault(view, false, false, 2, null);
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public final void onError(Exception e) {
                com.winom.olog.Log.exception(TAG, "loadData fail", e);
                postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        AlbumCommitView view = getView();
                        if (view != null) {
                            // isSignError is true only when the exception's cause is an
                            // IllegalStateException.
                            view.loadDataFinish(false, e.getCause() instanceof IllegalStateException);
                        }
                    }
                });
            }
        });
    }

    /**
     * 查询订单详情
     */
    public final void checkAlbumPack(final String orderId) {
        // Fetches one order's detail with a new AlbumApi service. A non-null result replaces
        // queryOrderResponse before the view is told, so getQueryOrderResponse returns it after a
        // success callback; a failed call keeps the previous value.
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public final void run() {
                AlbumApi service = RetrofitClient.instance().createApiService(AlbumApi.class);
                QueryOrderResponse response = null;
                try {
                    response = service.queryMyAlbumDetail(new AlbumApi.QueryUniversityOrderDetailRequest(orderId, null)).blockingFirst();
                } catch (Exception e) {
                    com.winom.olog.Log.exception(TAG, "query Order is Class fail", e);
                }
                if (response != null) {
                    queryOrderResponse = response;
                    postIfViewAlive(new Runnable() {
                        @Override
                        public final void run() {
                            AlbumCommitView view = getView();
                            if (view != null) {
                                AlbumCommitView.DefaultCalls.loadDataFinishDefault(view, true, false, 2, null);
                            }
                        }
                    });
                } else {
                    postIfViewAlive(new Runnable() {
                        @Override
                        public final void run() {
                            AlbumCommitView view = getView();
                            if (view != null) {
                                AlbumCommitView.DefaultCalls.loadDataFinishDefault(view, false, false, 2, null);
                            }
                        }
                    });
                }
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public final void onError(Exception e) {
                com.winom.olog.Log.exception(TAG, "checkAlbumPack fail", e);
                postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        AlbumCommitView view = getView();
                        if (view != null) {
                            view.loadDataFinish(false, e.getCause() instanceof IllegalStateException);
                        }
                    }
                });
            }
        });

    }

    /**
     * Must be set before startProcessing; processAlbums reads it once into a local.
     */
    public final void setAlbumOpenHelper(AlbumOpenHelper helper) {
        mAlbumOpenHelper = helper;
    }

    /**
     * Delivered on the main thread while the presenter is registered with EventBus between
     * onCreate and onDestroy, and passed to the view as onH5Finish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onAlbumSubmitEvent(AlbumSubmitEvent event) {
        AlbumCommitView view = getView();
        if (view != null) {
            view.onH5Finish();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Also drops the zip listeners, so a download finishing later does not call back into this
        // presenter.
        unregisterListeners();
    }

    @Override // com.soldelix.bizgroup.model.Downloadable.OnTaskChangeListener
    public void onLoadFail() {
        // One failed package stops the chain: the view is told and every listener is removed, so
        // no further download is started from here.
        postIfViewAlive(new Runnable() {
            @Override
            public final void run() {
                AlbumCommitView view = getView();
                if (view != null) {
                    view.downloadAlbumZipFail();
                }
                unregisterListeners();
            }
        });
    }

    @Override // com.soldelix.bizgroup.model.Downloadable.OnTaskChangeListener
    public void onLoadSuccess() {
        // Each finished package advances the queue to the next unfinished one.
        downloadZips();
    }

    @Override // com.soldelix.bizgroup.model.Downloadable.OnTaskChangeListener
    public void onZipProgress(int progress) {
    }

    @Override // com.soldelix.bizgroup.model.Downloadable.OnTaskChangeListener
    public void onDownloading() {
    }
}
