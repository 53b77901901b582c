/*
 * Keeps a local cache of entity infos and their relations in step with the server. loadEntityInfos
 * reads cached rows and asks the server only for ids that are missing or older than three hours;
 * fetchEntityInfos, refreshEntityInfo and loadClassMembers always ask it. Each server answer in
 * these methods goes through saveUserInfosAndRelations, which turns the id-keyed response into
 * full info rows, bare id rows and two relation maps and writes them to the entity and relation
 * stores. The stores are taken from DataCenter's account storage on each call, and the class holds
 * no state beyond its two constants.
 */
package app.download;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import app.data.base.BaseDao;
import app.model2.TextHolder;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

@NBSInstrumented
public class EntityBiz {
    /**
     * Cached rows older than this (three hours) are fetched again by loadEntityInfos.
     */
    private static final long cacheExpireMillis = TimeUnit.HOURS.toMillis(3);
    /**
     * Two infos count as the same when their uids are equal; Objects.equals makes two null uids
     * equal too.
     */
    public static final CollectionUtils.Equivalence<EntityInfo> entityComparator = (info, info1) -> Objects.equals(info.getUid(), info1.getUid());

    /**
     * Runs on the io scheduler and skips empty ids. If every id has a fresh row, the cached rows
     * are emitted in input order. Otherwise only the stale ids are requested, the answer is saved,
     * and the rows for every id in list are read back from the store. Example: with a fresh and b
     * four hours old, only b is requested, then both are re-read.
     */
    public static Observable<List<EntityInfo>> loadEntityInfos(List<String> list) {
        // StringListTask defers the store reads until subscription, so they run on the io
        // scheduler.
        return Observable.fromCallable(new StringListTask(list)).flatMap(ids -> {
            EntityDao entityDao = DataCenter.getAccountStorage().getEntityDao();
            List<String> staleIds = new ArrayList<>();
            List cachedInfos = new ArrayList<>();
            long currentTimeMillis = System.currentTimeMillis();
            for (String id : (List<String>) ids) {
                if (!TextUtils.isEmpty(id)) {
                    EntityInfo info = entityDao.findByUid(id);
                    // missing or outdated entries are fetched again from the server
                    if (info == null || currentTimeMillis - info.getUpdateTime() > cacheExpireMillis) {
                        staleIds.add(id);
                    }
                    // Added even when stale, but the list is emitted only when staleIds is empty,
                    // and then every entry is non-null and fresh.
                    cachedInfos.add(info);
                }
            }
            if (staleIds.isEmpty()) {
                return Observable.fromCallable(new EntityListTask(cachedInfos));
            }
            EntityService.UserInfoRequest request = new EntityService.UserInfoRequest(staleIds);
            // Ids with no stored row after the save are left out, so the result can be shorter
            // than list.
            return RetrofitClient.instance().createApiService(EntityService.class).getUserInfos(request).map(response -> {
                saveUserInfos(response.userInfos);
                List result = new ArrayList<>();
                for (String id : list) {
                    // read once: a relations sync may rewrite the table between two reads
                    EntityInfo info = entityDao.findByUid(id);
                    if (info != null) {
                        result.add(info);
                    }
                }
                return result;
            });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Always requests all ids and emits what saveUserInfos returns, which is only the entities in
     * the response; a null or empty list emits an empty list with no request.
     */
    public static Observable<List<EntityInfo>> fetchEntityInfos(List<String> list) {
        return (list == null || list.isEmpty()) ? Observable.fromCallable(ArrayList::new) : RetrofitClient.instance().createApiService(EntityService.class).getUserInfos(new EntityService.UserInfoRequest(list)).map(response -> saveUserInfos(response.userInfos)).subscribeOn(Schedulers.io());
    }

    @SuppressLint({"CheckResult"})
    public static void postInviteEvent(String parentCode, String className, String schoolName) {
        Observable.fromCallable(() -> "/video/pages/invite/invite?source=App&from=batchInvite&parentcode=" + parentCode + "&className=" + className
                + "&schoolName=" + schoolName + "&inviteName=" + DataCenter.getAccountStorage().getAccount().getNickname())
                .subscribeOn(Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(path -> {
                    if (!TextUtils.isEmpty(path)) {
                        EventBus.getDefault().post(new TextHolder(path));
                    }
                });
    }

    /**
     * For each member: adds a type 3 relation from classId to the member and stores its info with
     * the current time. Does nothing when classId or list is empty.
     */
    public static void saveClassMembers(String classId, List<EntityService.EntityInfo> list) {
        if (list == null || list.isEmpty() || TextUtils.isEmpty(classId)) {
            return;
        }
        BaseDao entityRelationDao = DataCenter.getAccountStorage().getEntityRelationDao();
        BaseDao entityDao = DataCenter.getAccountStorage().getEntityDao();
        for (EntityService.EntityInfo entityInfo : list) {
            // Each member's relation row goes in before its info row; the info gets the current
            // time, so loadEntityInfos treats it as fresh for three hours.
            entityRelationDao.insert(new EntityRelation(classId, entityInfo.id, 3));
            EntityInfo member = new EntityInfo();
            member.setUid(entityInfo.id);
            member.setNickname(entityInfo.nickname);
            member.setAvatarUrl(StringUtils.toHttps(entityInfo.avatarUrl));
            member.setType(entityInfo.type);
            member.setBanned(entityInfo.isBanned);
            member.setFansCount(entityInfo.fansCount);
            member.setUpdateTime(System.currentTimeMillis());
            entityDao.insert(member);
        }
    }

    /**
     * Adds value to the set under key and creates the set on first use; a duplicate value is kept
     * once.
     */
    private static void addToMultiMap(Map<String, Set<String>> map, String key, String value) {
        Set<String> values = map.get(key);
        if (values == null) {
            values = new HashSet<>();
            values.add(value);
            map.put(key, values);
        } else {
            values.add(value);
        }
    }

    /**
     * Merges list into the set under key. A null or empty list adds nothing and creates no key,
     * and a new set is a HashSet copy, so later changes to list don't reach the map.
     */
    private static void putAllToMultiMap(Map<String, Set<String>> map, String key, List<String> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        Set<String> values = map.get(key);
        if (values != null) {
            values.addAll(list);
        } else {
            map.put(key, new HashSet(list));
        }
    }

    /**
     * Blocking. Removes empty ids from list in place, so the caller's list changes and must
     * support removal, then requests the rest and saves the answer. A failed request is logged and
     * nothing is saved.
     */
    public static void refreshEntityInfo(List<String> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            if (TextUtils.isEmpty(it.next())) {
                it.remove();
            }
        }
        if (list.isEmpty()) {
            return;
        }
        EntityService.UserInfoRequest userInfoRequest = new EntityService.UserInfoRequest(list);
        EntityService service = RetrofitClient.instance().createApiService(EntityService.class);
        EntityService.UserInfoResponse response = null;
        try {
            // blockingFirst waits on the calling thread for the first response.
            response = service.getUserInfos(userInfoRequest).blockingFirst();
        } catch (Exception e) {
            com.winom.olog.Log.exception("EntityBiz", "refreshEntityInfoForceAsync error", e);
        }
        if (response == null) {
            return;
        }
        saveUserInfos(response.userInfos);
    }

    /**
     * Returns the uids in list order, nulls included; a null list gives an empty list.
     */
    public static List<String> extractIds(List<EntityInfo> list) {
        ArrayList ids = new ArrayList();
        if (list == null) {
            return ids;
        }
        Iterator<EntityInfo> it = list.iterator();
        while (it.hasNext()) {
            ids.add(it.next().getUid());
        }
        return ids;
    }

    /**
     * Merges into the stores without clearing them first.
     */
    public static List<EntityInfo> saveUserInfos(Map<String, EntityService.EntityInfo> map) {
        return saveUserInfosAndRelations(map, false);
    }

    /**
     * Saves full infos plus bare ids for members, parents and operable entries. It also stores two
     * relation maps: memberRelations is keyed by parent with type 3, and operableRelations is keyed
     * by owner to operable ids with type 2. When fullRefresh is true, both tables are cleared first
     * and step timings are logged.
     */
    public static List<EntityInfo> saveUserInfosAndRelations(Map<String, EntityService.EntityInfo> map, boolean fullRefresh) {
        com.winom.olog.Log.info("EntityBiz", "update: " + (map == null ? 0 : map.size()));
        EntityDao entityDao = DataCenter.getAccountStorage().getEntityDao();
        EntityRelationDao entityRelationDao = DataCenter.getAccountStorage().getEntityRelationDao();
        // A null map becomes empty: nothing is stored and an empty list is returned, but with
        // fullRefresh true both tables are still cleared.
        Map<String, EntityService.EntityInfo> mapNullToEmptyMap = CollectionUtils.nullToEmptyMap(map);
        // bareIds holds ids that are only referenced, as members, parents or operables, and get
        // insert-ignore rows; fullInfos holds response entries and get replaced rows.
        HashSet bareIds = new HashSet();
        HashSet fullInfos = new HashSet();
        HashMap memberRelations = new HashMap();
        HashMap operableRelations = new HashMap();
        long stepStart = System.currentTimeMillis();
        for (Map.Entry<String, EntityService.EntityInfo> entry : mapNullToEmptyMap.entrySet()) {
            EntityService.EntityInfo value = entry.getValue();
            EntityInfo entityInfo = new EntityInfo();
            entityInfo.setUid(entry.getKey());
            entityInfo.setNickname(value.nickname);
            entityInfo.setAvatarUrl(StringUtils.toHttps(value.avatarUrl));
            entityInfo.setType(value.type);
            entityInfo.setBanned(value.isBanned);
            entityInfo.setFansCount(value.fansCount);
            // The current time marks the row fresh for loadEntityInfos' three-hour check.
            entityInfo.setUpdateTime(System.currentTimeMillis());
            fullInfos.add(entityInfo);
            ArrayList<String> members = value.members;
            if (members != null) {
                bareIds.addAll(members);
            }
            if (!TextUtils.isEmpty(value.uponeId)) {
                bareIds.add(value.uponeId);
                // Example: entry c with uponeId p and members [m1] yields memberRelations p to {c}
                // here and c to {m1} at the putAll below.
                addToMultiMap(memberRelations, value.uponeId, entry.getKey());
            }
            // Each operable id goes under this entity in operableRelations, and under its own parent in
            // memberRelations when one is given.
            ArrayList<EntityService.OperableInfo> operables = value.operable;
            if (operables != null) {
                for (EntityService.OperableInfo operableInfo : operables) {
                    addToMultiMap(operableRelations, entry.getKey(), operableInfo.id);
                    bareIds.add(operableInfo.id);
                    if (!TextUtils.isEmpty(operableInfo.uponId)) {
                        addToMultiMap(memberRelations, operableInfo.uponId, operableInfo.id);
                    }
                }
            }
            putAllToMultiMap(memberRelations, entry.getKey(), value.members);
        }
        if (fullRefresh) {
            com.winom.olog.Log.info("EntityBiz", "parse cost: " + (System.currentTimeMillis() - stepStart));
            stepStart = System.currentTimeMillis();
        }
        // ids that come with full info are not inserted as bare ids
        Iterator it = fullInfos.iterator();
        while (it.hasNext()) {
            // This runs after every entry is parsed, so an id listed as a member in one entry and
            // sent in full in another is stored once, with its full info.
            bareIds.remove(((EntityInfo) it.next()).getUid());
        }
        if (fullRefresh) {
            // Clearing happens after parsing, right before the inserts.
            entityDao.clear();
        }
        entityDao.insertUidsIgnore(bareIds);
        entityDao.replaceEntities(fullInfos);
        if (fullRefresh) {
            com.winom.olog.Log.info("EntityBiz", "insert entity cost: " + (System.currentTimeMillis() - stepStart) + " size1: " + bareIds.size() + " size2: " + fullInfos.size());
            stepStart = System.currentTimeMillis();
        }
        if (fullRefresh) {
            entityRelationDao.clear();
        }
        // memberRelations is stored with type 3 and operableRelations with type 2, matching how
        // the maps were built above.
        entityRelationDao.insertRelations(memberRelations, 3);
        entityRelationDao.insertRelations(operableRelations, 2);
        if (fullRefresh) {
            com.winom.olog.Log.info("EntityBiz", "insert entityRelation cost: " + (System.currentTimeMillis() - stepStart) + " size1: " + memberRelations.size() + " size2: " + operableRelations.size());
        }
        // Only entities from the map are returned, not bare ids, in HashSet order rather than map
        // order.
        return new ArrayList(fullInfos);
    }

    /**
     * Fetches the class and blocks. A failed fetch is logged, and the local rows are returned
     * anyway.
     */
    @SuppressLint({"CheckResult"})
    public static List<EntityInfo> loadClassMembers(String classId) {
        // An empty classId returns an empty list without touching the network or the store.
        if (TextUtils.isEmpty(classId)) {
            return new ArrayList();
        }
        try {
            // The emitted list is dropped; the fetch is used only for the rows it saves.
            fetchEntityInfos(Collections.singletonList(classId)).blockingFirst();
        } catch (Exception e) {
            com.winom.olog.Log.exception("EntityBiz", "updateMembersOfClass fail", e);
        }
        return DataCenter.getAccountStorage().getEntityDao().findByType(classId);
    }
}
