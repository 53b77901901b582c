/*
 * Holds two lists of effect items, type 1 and type 2, each paired with LiveData for the currently
 * selected item, and fills them from the effect service. Loading runs either asynchronously on the
 * io scheduler with retries, with at most one request in flight per type, or synchronously through
 * getEffects. Both paths end in handleResponse. It skips items already held or with unsupported
 * versions, assigns local unzip and zip paths and appends the rest. When the type has no current
 * selection, it also picks the first new item and starts its download.
 */
package com.soldelix.bizgroup.guide.effect;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.network.EffectService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.RetryPolicyHandler;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.ThreadManager;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.util.AppProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EffectManager {
    private static volatile EffectManager instance = null;

    /**
     * Copy-on-write lists, so callers iterating a list returned by the getters see a snapshot
     * while responses append to it.
     */
    private List<EffectItem> typeOneEffects;
    private List<EffectItem> typeTwoEffects;

    private MutableLiveData<EffectItem> typeOneCurrent;
    private MutableLiveData<EffectItem> typeTwoCurrent;

    private EffectService effectService;

    /**
     * Non-null while a request for that type is in flight; loadEffects uses it to drop duplicate
     * requests, and the result callbacks clear it.
     */
    private Disposable typeOneLoader = null;
    private Disposable typeTwoLoader = null;

    private EffectManager() {
        typeOneEffects = new CopyOnWriteArrayList<>();
        typeTwoEffects = new CopyOnWriteArrayList<>();

        typeOneCurrent = new MutableLiveData<>();
        typeTwoCurrent = new MutableLiveData<>();

        effectService = RetrofitClient.instance().createApiService(EffectService.class);
    }

    public static EffectManager getInstance() {
        if (instance == null) {
            synchronized (EffectManager.class) {
                if (instance == null) {
                    instance = new EffectManager();
                }
            }
        }
        return instance;
    }

    public void release() {
    }

    /**
     * A null or empty response returns a fresh empty list rather than the stored one. Duplicates
     * are found with contains, so EffectItem equality decides what counts as already held.
     */
    private synchronized List<EffectItem> handleResponse(EffectService.QueryEffectResponse response, int loadType) {
        List<EffectItem> effectItems;

        if (response == null || response.effectItems == null || response.effectItems.isEmpty()) {
            com.winom.olog.Log.error("EffectManager", "query response fail");
            effectItems = new ArrayList<>();
            return effectItems;
        }

        boolean startedLoad = false;
        Context context = AppProperties.getInstance().getContext();
        for (int i = 0; i < response.effectItems.size(); ++i) {
            EffectItem item = response.effectItems.get(i);

            if (item != null) {
                if ((2 == loadType && typeTwoEffects.contains(item))
                        || (1 == loadType && typeOneEffects.contains(item))) {
                    continue;
                }

                if (!item.isVersionSupported()) {
                    continue;
                }

                String path = FileUtils.getFilesDirPath(context) + item.getMd5();
                item.setUnZipPath(path);

                File file = new File(path + ".zip");
                item.setZipFile(file);

                if (1 == loadType) {
                    // postValue updates the LiveData later on the main thread, so
                    // getTypeOneCurrent can still read null for the rest of this loop; startedLoad
                    // keeps one response from selecting more than one item. For a response [A, B]
                    // with nothing selected, A starts downloading and becomes current, and both
                    // are added.
                    if (!startedLoad && getTypeOneCurrent() == null) {
                        item.startDownload();
                        setTypeOneCurrent(item);
                        startedLoad = true;
                    }
                    typeOneEffects.add(item);
                } else if (2 == loadType) {
                    if (!startedLoad && getTypeTwoCurrent() == null) {
                        item.startDownload();
                        setTypeTwoCurrent(item);
                        startedLoad = true;
                    }
                    typeTwoEffects.add(item);
                }
            }
        }

        // Any type other than 1 or 2 adds nothing and returns the type-two list.
        return 1 == loadType ? typeOneEffects : typeTwoEffects;
    }

    private void loadAllTypes() {
        loadEffects(1);
        loadEffects(2);
    }

    /**
     * Synchronized like loadEffects, so clearing a loader cannot interleave with a new request
     * check. Type 2 clears its own slot and every other type clears the type-one slot, matching
     * loadEffects.
     */
    private synchronized void onLoadSuccess(int type, EffectService.QueryEffectResponse response) throws Exception {
        handleResponse(response, type);
        if (2 == type) {
            typeTwoLoader = null;
        } else {
            typeOneLoader = null;
        }
    }

    private synchronized void onLoadError(int type, Throwable e) throws Exception {
        com.winom.olog.Log.error("EffectManager", "Load All Effect Fail, type: " + type);
        if (2 == type) {
            typeTwoLoader = null;
        } else {
            typeOneLoader = null;
        }
    }

    /**
     * Subscribes at once on the io scheduler; failures are retried through RetryPolicyHandler
     * before reaching onLoadError.
     */
    private Disposable requestEffects(int type) {
        EffectService.ArtEffectQueryRequest request = new EffectService.ArtEffectQueryRequest(type);
        return effectService.queryEffectPack(request)
                .retryWhen(new RetryPolicyHandler(30))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        (EffectService.QueryEffectResponse response) -> onLoadSuccess(type, response),
                        (Throwable e) -> onLoadError(type, e)
                );
    }

    /**
     * Starts a background load when the list is empty and returns the LiveData at once. Observers
     * receive the current item once handleResponse selects one.
     */
    public MutableLiveData<EffectItem> getTypeTwoLiveData() {
        if (typeTwoEffects.isEmpty()) {
            loadEffects(2);
        }

        return typeTwoCurrent;
    }

    public EffectItem getTypeTwoCurrent() {
        return typeTwoCurrent == null ? null : typeTwoCurrent.getValue();
    }

    public MutableLiveData<EffectItem> getTypeOneLiveData() {
        if (typeOneEffects.isEmpty()) {
            loadEffects(1);
        }

        return typeOneCurrent;
    }

    public EffectItem getTypeOneCurrent() {
        return typeOneCurrent == null ? null : typeOneCurrent.getValue();
    }

    /**
     * Returns the stored list when it already has items; otherwise it queries on the calling
     * thread. A query failure returns a new empty list. Otherwise the result is the stored list
     * after merging, so later async loads still append to what the caller holds.
     */
    public List<EffectItem> getEffects(int type) {
        if (1 == type && !typeOneEffects.isEmpty()) {
            return typeOneEffects;
        }

        if (2 == type && !typeTwoEffects.isEmpty()) {
            return typeTwoEffects;
        }

        EffectService.ArtEffectQueryRequest request = new EffectService.ArtEffectQueryRequest(type);
        EffectService.QueryEffectResponse response;

        try {
            response = effectService.queryEffectPack(request).blockingFirst();
        } catch (Exception e) {
            com.winom.olog.Log.exception("EffectManager", "query fail", e);
            return new ArrayList<>();
        }

        return handleResponse(response, type);
    }

    public List<EffectItem> getTypeTwoEffects() {
        return typeTwoEffects;
    }

    public List<EffectItem> getTypeOneEffects() {
        return typeOneEffects;
    }

    @SuppressLint("CheckResult")
    public synchronized void loadEffects(int type) {
        if (2 == type) {
            if (null != typeTwoLoader) return;

            typeTwoLoader = requestEffects(type);
        } else {
            if (null != typeOneLoader) return;

            typeOneLoader = requestEffects(type);
        }
    }

    /**
     * Runs both loads on a ThreadManager worker; each only starts a request, so the work finishes
     * before any response arrives.
     */
    public void loadAllAsync() {
        Runnable runnable = this::loadAllTypes;
        ThreadManager.getInstance().execute(runnable);
    }

    /**
     * postValue may be called from any thread; observers receive the value on the main thread, and
     * getValue reflects it only after that.
     */
    public void setTypeTwoCurrent(EffectItem effectItem) {
        typeTwoCurrent.postValue(effectItem);
    }

    public void setTypeOneCurrent(EffectItem effectItem) {
        typeOneCurrent.postValue(effectItem);
    }
}
