/*
 * Drives the album progress page. loadData runs ProgressLoadCallable on an io thread to resolve
 * the page's entity and fetch its orders, then hands the list to the view on the main thread, or
 * reports loadFail. Names not found locally are fetched afterwards by fillEntityNames, which fills
 * them into the same list and calls loadSuccess again. The uid and namePYItems fields are state
 * written by the callable. The presenter registers with the event bus in onCreate and unregisters
 * in onDestroy, and any of three exit or submit events makes the view finish.
 */
package com.soldelix.bizalbum.ui.albumprogress;

import java.util.Objects;
import android.annotation.SuppressLint;

import album.api.AlbumApi;
import com.soldelix.bizalbum.model.AlbumProgressItem;
import com.soldelix.bizalbum.model.NamePYItem;
import com.soldelix.bizgroup.event.AlbumExitEvent;
import com.soldelix.bizgroup.event.AlbumExitProjectEvent;
import com.soldelix.bizgroup.event.AlbumSubmitEvent;
import app.download.EntityBiz;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;
import app.config2.UserConfig;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Log;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class AlbumProgressPresenter extends BasePresenter<AlbumProgressView> {

    /**
     * Storage and API handles are taken when the presenter is constructed and are reused for every
     * load.
     */
    private final EntityDao entitiesDao = DataCenter.getAccStg().getEntityDao();
    private final UserConfig userConfigDao =DataCenter.getAccStg().getUserConfig();
    private final AlbumApi albumService = RetrofitClient.instance().createApiService(AlbumApi.class);
    /**
     * Empty until the callable resolves an entity; while it stays empty, each load repeats that
     * lookup.
     */
    private String uid ="";
    /**
     * Grows by one entry each time the callable resolves an entity, and is never cleared here.
     */
    private final List<NamePYItem> namePYItems = new ArrayList<NamePYItem>();
    private final String tag ="UpdateRecordPresenter";

    EntityDao getEntitiesDao() {
        return this.entitiesDao;
    }

    UserConfig getUserConfigDao() {
        return this.userConfigDao;
    }

    AlbumApi getAlbumService() {
        return this.albumService;
    }

    @SuppressLint("CheckResult")
    void fillEntityNames(Set<String> uids, final List<AlbumProgressItem> items) {
        EntityBiz.loadEntityInfos(new ArrayList<String>(uids)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<EntityInfo>>() {
            @Override
            public final void accept(List<EntityInfo> entityInfos) {
                // An empty or null result leaves the items untouched and skips the second
                // loadSuccess.
                if (!CollectionUtils.isEmpty(entityInfos)) {
                    Iterator entityIterator = entityInfos.iterator();

                    while (entityIterator.hasNext()) {
                        EntityInfo entityInfo = (EntityInfo) entityIterator.next();
                        Iterator itemIterator = items.iterator();

                        while (itemIterator.hasNext()) {
                            AlbumProgressItem item = (AlbumProgressItem) itemIterator.next();
                            if (Objects.equals(entityInfo.getUid(), item.getClassId())) {
                                String className = entityInfo.getNickname();
                                if (className == null) {
                                    className = "";
                                }
                                item.setClassName(className);
                            }

                            if (Objects.equals(entityInfo.getUid(), item.getChildId())) {
                                String childName = entityInfo.getNickname();
                                if (childName == null) {
                                    childName = "";
                                }
                                item.setChildName(childName);
                            }
                        }
                    }

                    AlbumProgressView v = getView();
                    if (v != null) {
                        // The view gets the same list object a second time, now with the remote
                        // names filled in.
                        v.loadSuccess(items);
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                // Failures are only logged, and the view keeps the list from the first loadSuccess
                // without those names.
                Log.exception(tag, "load entity names fail", it);
            }
        });
    }

    public final String getUid() {
        return this.uid;
    }

    public final List<NamePYItem> getNamePYItems() {
        return this.namePYItems;
    }

    @SuppressLint("CheckResult")
    public final void loadData() {
        // Errors thrown by the callable reach the error consumer and become loadFail. A failed
        // order query does not, because the callable catches it and returns an empty list.
        Observable.fromCallable(new ProgressLoadCallable<>(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<AlbumProgressItem>>() {
            @Override
            public final void accept(List<AlbumProgressItem> items) {
                AlbumProgressView v = getView();
                if (v != null) {
                    v.loadSuccess(items);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                Log.exception(tag, "load Data fail", it);
                AlbumProgressView v = getView();
                if (v != null) {
                    v.loadFail();
                }
            }
        });
    }

    public final void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Exit, exit-project and submit events all end the page the same way, delivered on the main
     * thread.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void exitAlbum(AlbumExitEvent event) {
        AlbumProgressView v = getView();
        if (v != null)
            v.onH5Finish();
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void exitAlbumProject(AlbumExitProjectEvent event) {
        AlbumProgressView v = getView();
        if (v != null)
            v.onH5Finish();
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void onAlbumSubmitEvent(AlbumSubmitEvent event) {
        AlbumProgressView v = getView();
        if (v != null)
            v.onH5Finish();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here activates the three @Subscribe methods, and onDestroy unregisters so a
        // destroyed presenter receives no more events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public AlbumProgressPresenter(AlbumProgressView view) {
        super(view);
    }
}
