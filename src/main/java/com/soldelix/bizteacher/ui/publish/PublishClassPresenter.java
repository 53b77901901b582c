/*
 * Loads the data for the class picker. loadClasses and loadEntities do their work on the IO
 * scheduler, and all three loaders deliver results on the main thread. loadClasses returns the
 * user's classes to onEntitiesLoaded. loadEntities follows relations from a class to its related
 * entity uids and loads their info for setEntities. loadEntityName resolves a single class's
 * nickname for setClassName. Each callback is skipped once the view is gone.
 */
package com.soldelix.bizteacher.ui.publish;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.uibase.BasePresenter;

import app.download.EntityBiz;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PublishClassPresenter extends BasePresenter<PublishClassView> {
    private EntityDao classStore;
    private EntityRelationDao entityStore;

    public PublishClassPresenter(PublishClassView view) {
        super(view);
        classStore = DataCenter.getAccountStorage().getEntityDao();
        entityStore = DataCenter.getAccountStorage().getEntityRelationDao();
    }

    @SuppressLint("CheckResult")
    public void loadEntities(String uid) {
        // Relations with uid on the A side are read, and each B-side uid is collected in relation
        // order. No relations gives an empty uid list.
        Observable.fromCallable(() -> entityStore.findAllByEntityA(uid))
                .flatMap(entityRelations -> {
                    List<String> entityUids = new ArrayList<>();
                    for (EntityRelation relation : entityRelations) {
                        entityUids.add(relation.getEntityB());
                    }
                    // The uid list is wrapped so that the chain can continue into loadEntityInfos.
                    return Observable.fromCallable(() -> entityUids);
                })
                .flatMap(EntityBiz::loadEntityInfos)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(entityInfos -> {
                    if (getView() != null) {
                        getView().setEntities(entityInfos);
                    }
                });
    }

    @SuppressLint("CheckResult")
    public void loadClasses() {
        // Queries entities of type code 4 related to the current user id.
        Observable.fromCallable(() -> classStore.findRelatedOfType(DataCenter.getInstance().getCurrentUid(), 4))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(entityInfos -> {
                    if (getView() != null) {
                        getView().onEntitiesLoaded(entityInfos);
                    }
                });
    }

    @SuppressLint("CheckResult")
    public void loadEntityName(String classId) {
        // A null or empty id returns early, before any lookup starts.
        if (TextUtils.isEmpty(classId)) {
            return;
        }
        // No subscribeOn is applied here, so the load runs wherever loadEntityInfos places it;
        // results are observed on the main thread.
        EntityBiz.loadEntityInfos(Collections.singletonList(classId))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(entityInfos -> {
                    // Only the first result's nickname is used; an empty result leaves the shown
                    // name unchanged.
                    if (getView() != null && entityInfos != null && entityInfos.size() > 0) {
                        getView().setClassName(entityInfos.get(0).getNickname());
                    }
                });
    }
}
