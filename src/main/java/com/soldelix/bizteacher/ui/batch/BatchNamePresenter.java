/*
 * Runs storage work for a batch naming screen off the main thread and hands each result to a
 * BatchNameView on the main thread. Each public method builds an RxJava chain that queries on the
 * io scheduler and ends in a private callback that first checks the view is still attached.
 * saveName overwrites a group record and reports how its user changed; loadNames lists a class's
 * linked ids that no stored record names yet; loadClasses takes the first related entity of type 4
 * and chains into loadClassPath; loadPersons turns stored records into sorted person items.
 */
package com.soldelix.bizteacher.ui.batch;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizgroup.share.ResultChecker;
import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.bizteacher.model.BatchNamePersonItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.tools.PinyinUtils;

import app.download.EntityBiz;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.events.GroupNamedUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class BatchNamePresenter extends BasePresenter<BatchNameView> {
    /**
     * Group records keyed by group id; also supplies the set of user ids across stored records,
     * used by filterNewNames.
     */
    private GroupDao nameStore;
    private EntityDao entityStore;
    /**
     * Entity relations, looked up by entityA to list a class's linked ids and by entityB to find
     * the entity linking to a class.
     */
    private EntityRelationDao classStore;

    /**
     * The DAOs and the group helper are fetched once here, so account storage and GroupDataManager
     * must be ready before the presenter is created.
     */
    public BatchNamePresenter(BatchNameView baseView) {
        super(baseView);
        this.entityStore = DataCenter.getAccountStorage().getEntityDao();
        this.classStore = DataCenter.getAccountStorage().getEntityRelationDao();
        this.nameStore = GroupDataManager.getInstance().getFeatureHelper();
    }

    /**
     * Saves on the io scheduler and passes the change type to onSaveComplete on the main thread;
     * updateNameRecord takes classId before userId, unlike this method's parameter order.
     */
    @SuppressLint("CheckResult")
    public void saveName(int groupId, String schoolId, String classId, String userId) {
        io.reactivex.Observable.fromCallable(() -> updateNameRecord(groupId, classId, userId, schoolId)).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(type -> onSaveComplete(type));
    }

    /**
     * Expects a record to exist for groupId, since oldRecord is read without a null check; returns
     * the type only after the relation refresh has run.
     */
    private Integer updateNameRecord(int groupId, String classId, String userId, String schoolId) throws Exception {
        // Read before save so the previous user id is still available for the comparison below.
        GroupMember oldRecord = this.nameStore.getByGroupId(groupId);
        // The saved record carries only these four values; nothing else from oldRecord is copied
        // into it.
        GroupMember record = new GroupMember();
        record.setGroupId(groupId);
        record.setClassId(classId);
        record.setUserId(userId);
        record.setSchoolId(schoolId);
        this.nameStore.save(record);
        // 1: user unchanged or not set before, 2: user replaced, 3: user removed
        int type;
        GroupRelationDao relationDao = GroupDataManager.getInstance().getTaskHelper();
        // Example: old user u1 with new user u2 gives 2, old u1 with an empty new user gives 3,
        // and the same user or no previous user gives 1 whatever the new value.
        if (oldRecord.getUserId() != null && !Objects.equals(oldRecord.getUserId(), userId)) {
            type = TextUtils.isEmpty(userId) ? 3 : 2;
            // Relations are reset only when a previously set user was replaced or removed, before
            // the refresh that runs in every case.
            relationDao.resetGroup(groupId);
        } else {
            type = 1;
        }
        relationDao.refreshGroupRelations(groupId);
        GroupNamedUtils.refreshGroup(groupId, oldRecord.getUserId(), userId);
        return type;
    }

    /**
     * The view may be detached by the time the background work finishes, so the result is dropped
     * then.
     */
    private void onSaveComplete(Integer type) throws Exception {
        if (getView() != null) {
            getView().onSuccessComplete(type);
        }
    }

    /**
     * Relation lookup, filtering by stored user ids, entity info lookup through EntityBiz, then
     * item building on the main thread.
     */
    @SuppressLint("CheckResult")
    public void loadNames(String clsId) {
        io.reactivex.Observable.fromCallable(() -> loadClassChildren(clsId))
                .map(list -> filterNewNames(list))
                .flatMap(list -> EntityBiz.loadEntityInfos(list))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(list -> buildNameItems((List) list));
    }

    private List loadClassChildren(String clsId) throws Exception {
        return CollectionUtils.nullToEmptyList(this.classStore.findAllByEntityA(clsId));
    }

    /**
     * Keeps the entityB id of each relation whose id is not in the stored set; relations to A, B
     * and C with A already stored give [B, C]. Repeated relations give repeated ids.
     */
    private List filterNewNames(List list) throws Exception {
        Set<String> uids = this.nameStore.getAllUserIds();
        List namelist = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            EntityRelation r = (EntityRelation) it.next();
            if (!uids.contains(r.getEntityB())) {
                namelist.add(r.getEntityB());
            }
        }
        return namelist;
    }

    /**
     * A null entry still yields an item, with no child id, empty pinyin and first letter #.
     * Otherwise the first letter is the upper-cased first pinyin character, so zhang gives Z.
     * Sorting uses BatchNameItem's own ordering.
     */
    private void buildNameItems(List list) throws Exception {
        List items = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            EntityInfo info = (EntityInfo) it.next();
            BatchNameItem ni = new BatchNameItem();
            String pinyin = "";
            String first = "#";
            if (info != null) {
                ni.setChildId(info.getUid());
                ni.setNickName(info.getNickname());
                pinyin = PinyinUtils.toPinyin(info.getNickname());
                if (!TextUtils.isEmpty(pinyin)) {
                    first = pinyin.substring(0, 1).toUpperCase();
                }
            }
            ni.setPinyin(pinyin);
            ni.setFirstLetter(first);
            items.add(ni);
        }
        Collections.sort(items);
        if (getView() != null) {
            getView().onLoadNameComplete(items);
        }
    }

    @SuppressLint("CheckResult")
    public void loadClasses() {
        io.reactivex.Observable.fromCallable(() -> loadAllEntities()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(list -> onClassesLoaded(list));
    }

    private List loadAllEntities() throws Exception {
        return this.entityStore.findRelatedOfType(DataCenter.getInstance().getCurrentUid(), 4);
    }

    /**
     * Only the first entity is used; a null or empty list tells the view there is no class, and
     * nothing happens if the view is gone.
     */
    private void onClassesLoaded(List list) throws Exception {
        EntityInfo clsInfo;
        if (list != null && list.size() > 0) {
            clsInfo = (EntityInfo) list.get(0);
            loadClassPath(clsInfo.getUid());
        } else if (getView() != null) {
            getView().onLoadNoClassComplete();
        }
    }

    @SuppressLint("CheckResult")
    public void loadClassPath(String classId) {
        io.reactivex.Observable.fromCallable(() -> buildClassPath(classId))
                .flatMap(list -> EntityBiz.loadEntityInfos(list))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(list -> onClassPathLoaded((List) list));
    }

    /**
     * Parent first: a class C whose relation names S as entityA gives [S, C], and a class with no
     * such relation gives [C].
     */
    private List buildClassPath(String classId) throws Exception {
        EntityRelation parentRel = this.classStore.findRelationByEntityB(classId);
        List path = new ArrayList();
        if (parentRel != null) {
            path.add(parentRel.getEntityA());
        }
        path.add(classId);
        return path;
    }

    private void onClassPathLoaded(List list) throws Exception {
        if (getView() != null) {
            getView().onLoadClassComplete(list);
        }
    }

    @SuppressLint("CheckResult")
    public void loadPersons() {
        io.reactivex.Observable.fromCallable(() -> queryPersons())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(list -> onPersonsLoaded(list));
    }

    /**
     * Takes records with state 0, skipping those whose group id passes ResultChecker.isSuccessCode
     * or whose type is 1. Names are looked up only when the record has a user id; without one the
     * item keeps empty pinyin and first letter # but still gets group id, cover path and user id.
     */
    private List queryPersons() throws Exception {
        List ret = new ArrayList();
        List pRecords = this.nameStore.findByState(0);
        Iterator it = pRecords.iterator();
        while (it.hasNext()) {
            GroupMember record = (GroupMember) it.next();
            if (!ResultChecker.isSuccessCode(record.getGroupId()) && record.getType() != 1) {
                BatchNamePersonItem item = new BatchNamePersonItem();
                String pinyin = "";
                String first = "#";
                if (!TextUtils.isEmpty(record.getUserId())) {
                    EntityInfo info = this.entityStore.findByUid(record.getUserId());
                    if (info != null) {
                        item.setNickName(info.getNickname());
                        pinyin = PinyinUtils.toPinyin(info.getNickname());
                        if (!TextUtils.isEmpty(pinyin)) {
                            first = pinyin.substring(0, 1).toUpperCase();
                        }
                    }
                    // Class and school names are looked up even when the user's own entity info is
                    // missing.
                    info = this.entityStore.findByUid(record.getClassId());
                    if (info != null) {
                        item.setClassName(info.getNickname());
                    }
                    info = this.entityStore.findByUid(record.getSchoolId());
                    if (info != null) {
                        item.setSchoolName(info.getNickname());
                    }
                }
                item.setPinyin(pinyin);
                item.setFirstLetter(first);
                item.setGroupId(record.getGroupId());
                item.setCoverPath(record.getCoverPath());
                item.setUserId(record.getUserId());
                ret.add(item);
            }
        }
        Collections.sort(ret);
        return ret;
    }

    private void onPersonsLoaded(List list) throws Exception {
        if (getView() != null) {
            getView().onLoadPersonComplete(list);
        }
    }
}
