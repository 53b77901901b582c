/*
 * Loads the data for the class picker off the main thread and hands it to ChooseClassView.
 * loadClasses reads the school's relation rows from the account database and turns each row into
 * the id on its B side. It then fetches those entities, sorts them by name and posts them to the
 * view, or posts a failure if the chain errors. loadSchoolName fetches the school entity itself
 * and shows its name.
 */
package com.soldelix.bizteacher.ui.chooseclass;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.uibase.BasePresenter;

import app.download.EntityBiz;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 处理选择班级页逻辑
 *
 */
public class ChooseClassPresenter extends BasePresenter<ChooseClassView> {

    /**
     * Relation table linking an entity A to an entity B; the school id is looked up on the A side
     * and the class ids are read from the B side.
     */
    private EntityRelationDao classDao;

    public ChooseClassPresenter(ChooseClassView view) {
        super(view);
        DataCenter.getAccountStorage();
        classDao = DataCenter.getAccountStorage().getEntityRelationDao();
    }

    @SuppressLint("CheckResult")
    public void loadClasses(String schoolId) {
        Observable.fromCallable(() -> queryClasses(schoolId))
                .map(list -> {
                    List<String> entityInfoList = new ArrayList<>();
                    // Each relation row contributes only the id on its B side, which
                    // loadEntityInfos then turns into full entities.
                    for (Object item : list) {
                        EntityRelation relation = (EntityRelation) item;
                        entityInfoList.add(relation.getEntityB());
                    }
                    return entityInfoList;
                })
                .flatMap(list -> EntityBiz.loadEntityInfos(list))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(list -> sortAndShowClasses(list), throwable -> onLoadError(throwable));
    }

    private List queryClasses(String schoolId) throws Exception {
        return classDao.findAllByEntityA(schoolId);
    }

    @SuppressLint("CheckResult")
    public void loadSchoolName(String schoolId) {
        if (TextUtils.isEmpty(schoolId)) {
            return;
        }
        EntityBiz.loadEntityInfos(Collections.singletonList(schoolId))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(list -> showSchoolName(list));
    }

    private void sortAndShowClasses(List<EntityInfo> list) throws Exception {
        // Sorts in place by nickname with a Chinese-locale collator, so names follow that locale's
        // collation rather than raw char codes.
        Collections.sort(list, (firstInfo, secondInfo) -> Collator.getInstance(Locale.CHINA).compare(firstInfo.getNickname(), secondInfo.getNickname()));
        // postIfViewAlive delivers the result only while a view is attached, and showClasses
        // checks the view again.
        postIfViewAlive(() -> showClasses(list));
    }

    private void onLoadError(Throwable throwable) throws Exception {
        postIfViewAlive(() -> showFail());
    }

    private void showSchoolName(List list) throws Exception {
        if (getView() == null || list == null || list.size() <= 0) {
            return;
        }
        // A single id was requested, so only the first returned entity is used.
        getView().getSchoolName(((EntityInfo) list.get(0)).getNickname());
    }

    private void showClasses(List list) {
        if (getView() != null) {
            getView().getClassSuccess(list);
        }
    }

    private void showFail() {
        if (getView() != null) {
            getView().getFail();
        }
    }
}
