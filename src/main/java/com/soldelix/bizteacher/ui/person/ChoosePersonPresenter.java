/*
 * Loads the data that ChoosePersonActivity shows. loadPersons reads the relations whose side A is
 * the class id, takes each side-B id, loads those entities, then sorts and groups them, all on io
 * threads. loadChildrenNick loads one entity and passes its nickname to the view on the main
 * thread. Results reach ChoosePersonView only while a view is attached, and load errors become
 * getPersonFail. The relation store and the group helper are fetched once in the constructor and
 * reused for every load.
 */
package com.soldelix.bizteacher.ui.person;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.tools.PinyinUtils;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.download.EntityBiz;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ChoosePersonPresenter extends BasePresenter<ChoosePersonView> {

    private EntityRelationDao personStore;
    private GroupDao userSession;

    public ChoosePersonPresenter(ChoosePersonView view) {
        super(view);
        personStore = DataCenter.getAccountStorage().getEntityRelationDao();
        userSession = GroupDataManager.getInstance().getFeatureHelper();
    }

    /**
     * Null or empty id does nothing; results arrive on the main thread, so onChildrenLoaded can
     * call the view directly.
     */
    @SuppressLint("CheckResult")
    public void loadChildrenNick(String chidrenId) {
        if (TextUtils.isEmpty(chidrenId)) {
            return;
        }
        EntityBiz.loadEntityInfos(Collections.singletonList(chidrenId))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onChildrenLoaded);
    }

    @SuppressLint("CheckResult")
    public void loadPersons(String classId) {
        // Every step, sortAndGroup included, runs on an io thread, which is why sortAndGroup hands
        // its results on through postIfViewAlive.
        io.reactivex.Observable.fromCallable(() -> queryEntities(classId))
                .map(
                        array -> {
                            // Each relation becomes its side-B id, keeping order and any
                            // duplicates.
                            List<String> retIdSet = new ArrayList<>();
                            for (EntityRelation entity : array) {
                                retIdSet.add(entity.getEntityB());
                            }
                            return retIdSet;
                        }
                ).flatMap(EntityBiz::loadEntityInfos)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(this::sortAndGroup, this::onLoadError);
    }

    private void onChildrenLoaded(List<EntityInfo> entityInfoList) throws Exception {
        // Only the first entity is used; a detached view, a null or empty list, or a null first
        // element drops the result.
        if (getView() == null || entityInfoList == null || entityInfoList.isEmpty() || entityInfoList.get(0) == null) {
            return;
        }
        getView().getChildrenNick(entityInfoList.get(0).getNickname());
    }

    private List<EntityRelation> queryEntities(String classId) throws Exception {
        return personStore.findAllByEntityA(classId);
    }

    /**
     * Sorts by nickname with a Chinese-locale Collator, then moves every entity whose uid is in
     * the group helper's id set to the end, keeping their sorted order and prefixing "#" to their
     * nicknames. Example: sorted [A, B, C] with B known gives [A, C, #B]. It then collects each
     * distinct first letter in list order for the side bar, and passes the id set on as the view's
     * known-id set.
     */
    private void sortAndGroup(List<EntityInfo> list) throws Exception {
        Collections.sort(list,
                (e1, e2) -> Collator.getInstance(Locale.CHINA).compare(e1.getNickname(), e2.getNickname()));
        Set<String> allUserIds = userSession.getAllUserIds();
        if (!CollectionUtils.isEmpty(allUserIds)) {
            List<EntityInfo> allMyStudent = new ArrayList<>();
            for (Iterator<EntityInfo> iterator = list.iterator(); iterator.hasNext(); ) {
                EntityInfo entity = iterator.next();
                if (allUserIds.contains(entity.getUid())) {
                    // The entity object itself is changed, so the prefixed name is what the list
                    // displays.
                    entity.setNickname("#" + entity.getNickname());
                    allMyStudent.add(entity);
                    // Removing through the iterator lets the list shrink while it is being walked
                    // without a ConcurrentModificationException.
                    iterator.remove();
                }
            }
            list.addAll(allMyStudent);
        }
        List<String> fpList = new ArrayList<>();
        for (EntityInfo entity : list) {
            String fp = PinyinUtils.getFirstLetter(entity.getNickname());
            // A list rather than a set keeps the letters in first-seen order.
            if (!fpList.contains(fp)) {
                fpList.add(fp);
            }
        }
        postIfViewAlive(() -> notifySuccess(list, allUserIds, fpList));
    }

    private void onLoadError(Throwable throwable) throws Exception {
        // Any error in the chain ends here; the throwable is not inspected.
        postIfViewAlive(this::notifyFail);
    }

    private void notifySuccess(List<EntityInfo> list, Set<String> knownList,
                               List<String> fpList) {
        if (getView() != null) {
            getView().getPersonSuccess(list, knownList,fpList);
        }
    }

    private void notifyFail() {
        if (getView() != null) {
            getView().getPersonFail();
        }
    }
}
