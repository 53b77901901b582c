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
     * 3 h = 10,800,000 ms. Older cached entities are fetched again.
     */
    private static final long cacheExpireMillis = TimeUnit.HOURS.toMillis(3);
    /**
     * Two infos match when their uids are equal, including when both are null.
     */
    public static final CollectionUtils.Equivalence<EntityInfo> entityComparator = (info, info1) -> Objects.equals(info.getUid(), info1.getUid());

    /**
     * Returns cached infos when all are fresh. Otherwise it fetches the stale ids, saves them, and
     * rereads every id in list order, leaving out ids still absent.
     */
    public static Observable<List<EntityInfo>> loadEntityInfos(List<String> list) {
        return Observable.fromCallable(new StringListTask(list)).flatMap(ids -> {
            EntityDao entityDao = DataCenter.getAccountStorage().getEntityDao();
            List<String> staleIds = new ArrayList<>();
            List cachedInfos = new ArrayList<>();
            long currentTimeMillis = System.currentTimeMillis();
            // Empty ids are skipped.
            for (String id : (List<String>) ids) {
                if (!TextUtils.isEmpty(id)) {
                    EntityInfo info = entityDao.findByUid(id);
                    // missing or outdated entries are fetched again from the server
                    if (info == null || currentTimeMillis - info.getUpdateTime() > cacheExpireMillis) {
                        staleIds.add(id);
                    }
                    // A null info also puts its id in staleIds, so the cached list only gets
                    // returned when it holds no nulls.
                    cachedInfos.add(info);
                }
            }
            if (staleIds.isEmpty()) {
                return Observable.fromCallable(new EntityListTask(cachedInfos));
            }
            EntityService.UserInfoRequest request = new EntityService.UserInfoRequest(staleIds);
            return RetrofitClient.instance().createApiService(EntityService.class).getUserInfos(request).map(response -> {
                saveUserInfos(response.userInfos);
                List result = new ArrayList<>();
                // This walks the caller's original list, not the filtered one.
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
     * A null or empty list gives an empty result without a network call.
     */
    public static Observable<List<EntityInfo>> fetchEntityInfos(List<String> list) {
        return (list == null || list.isEmpty()) ? Observable.fromCallable(ArrayList::new) : RetrofitClient.instance().createApiService(EntityService.class).getUserInfos(new EntityService.UserInfoRequest(list)).map(response -> saveUserInfos(response.userInfos)).subscribeOn(Schedulers.io());
    }

    @SuppressLint({"CheckResult"})
    public static void postInviteEvent(String str, String str2, String str3) {
        // The nickname is read when the lambda runs, not when the method is called.
        Observable.fromCallable(() -> "/video/pages/invite/invite?source=App&from=batchInvite&parentcode=" + str + "&className=" + str2
                + "&schoolName=" + str3 + "&inviteName=" + DataCenter.getAccountStorage().getAccount().getNickname())
                .subscribeOn(Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(path -> {
                    if (!TextUtils.isEmpty(path)) {
                        EventBus.getDefault().post(new TextHolder(path));
                    }
                });
    }

    /**
     * For each member: adds a type 3 relation from str to the member and stores its info with the
     * current time. Does nothing when str or list is empty.
     */
    public static void saveClassMembers(String str, List<EntityService.EntityInfo> list) {
        if (list == null || list.isEmpty() || TextUtils.isEmpty(str)) {
            return;
        }
        BaseDao entityRelationDao = DataCenter.getAccountStorage().getEntityRelationDao();
        BaseDao entityDao = DataCenter.getAccountStorage().getEntityDao();
        for (EntityService.EntityInfo entityInfo : list) {
            entityRelationDao.insert(new EntityRelation(str, entityInfo.id, 3));
            EntityInfo entityInfo2 = new EntityInfo();
            entityInfo2.setUid(entityInfo.id);
            entityInfo2.setNickname(entityInfo.nickname);
            entityInfo2.setAvatarUrl(StringUtils.toHttps(entityInfo.avatarUrl));
            entityInfo2.setType(entityInfo.type);
            entityInfo2.setBanned(entityInfo.isBanned);
            entityInfo2.setFansCount(entityInfo.fansCount);
            entityInfo2.setUpdateTime(System.currentTimeMillis());
            entityDao.insert(entityInfo2);
        }
    }

    /**
     * Creates the set for a key on first use.
     */
    private static void addToMultiMap(Map<String, Set<String>> map, String str, String str2) {
        Set<String> hashSet = map.get(str);
        if (hashSet == null) {
            hashSet = new HashSet<>();
            hashSet.add(str2);
            map.put(str, hashSet);
        } else {
            hashSet.add(str2);
        }
    }

    /**
     * A null or empty list adds nothing and creates no empty set. A new key gets a copy of the
     * list.
     */
    private static void putAllToMultiMap(Map<String, Set<String>> map, String str, List<String> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        Set<String> hashSet = map.get(str);
        if (hashSet != null) {
            hashSet.addAll(list);
        } else {
            map.put(str, new HashSet(list));
        }
    }

    /**
     * Removes empty ids from the caller's list, so the list must be modifiable. The network call
     * blocks, and its errors are logged and dropped.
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
            response = (EntityService.UserInfoResponse) service.getUserInfos(userInfoRequest).blockingFirst();
        } catch (Exception e2) {
            com.winom.olog.Log.exception("EntityBiz", "refreshEntityInfoForceAsync error", e2);
        }
        if (response == null) {
            return;
        }
        saveUserInfos(response.userInfos);
    }

    /**
     * A null list gives an empty list; null uids are kept.
     */
    public static List<String> extractIds(List<EntityInfo> list) {
        ArrayList arrayList = new ArrayList();
        if (list == null) {
            return arrayList;
        }
        Iterator<EntityInfo> it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(it.next().getUid());
        }
        return arrayList;
    }

    public static List<EntityInfo> saveUserInfos(Map<String, EntityService.EntityInfo> map) {
        return saveUserInfosAndRelations(map, false);
    }

    /**
     * Saves full infos plus bare ids for members, parents and operable entries. It also stores two
     * relation maps: map2 is keyed by parent with type 3, and map3 is keyed by owner to operable
     * ids with type 2. When z is true, both tables are cleared first and step timings are logged.
     */
    public static List<EntityInfo> saveUserInfosAndRelations(Map<String, EntityService.EntityInfo> map, boolean z) {
        com.winom.olog.Log.info("EntityBiz", "update: " + (map == null ? 0 : map.size()));
        EntityDao entityDao = DataCenter.getAccountStorage().getEntityDao();
        EntityRelationDao entityRelationDao = DataCenter.getAccountStorage().getEntityRelationDao();
        Map<String, EntityService.EntityInfo> mapNullToEmptyMap = CollectionUtils.nullToEmptyMap(map);
        HashSet hashSet = new HashSet();
        HashSet hashSet2 = new HashSet();
        HashMap map2 = new HashMap();
        HashMap map3 = new HashMap();
        long jCurrentTimeMillis = System.currentTimeMillis();
        for (Map.Entry<String, EntityService.EntityInfo> entry : mapNullToEmptyMap.entrySet()) {
            EntityService.EntityInfo value = entry.getValue();
            EntityInfo entityInfo = new EntityInfo();
            entityInfo.setUid(entry.getKey());
            entityInfo.setNickname(value.nickname);
            entityInfo.setAvatarUrl(StringUtils.toHttps(value.avatarUrl));
            entityInfo.setType(value.type);
            entityInfo.setBanned(value.isBanned);
            entityInfo.setFansCount(value.fansCount);
            entityInfo.setUpdateTime(System.currentTimeMillis());
            hashSet2.add(entityInfo);
            ArrayList<String> arrayList = value.members;
            if (arrayList != null) {
                hashSet.addAll(arrayList);
            }
            // The parent gets a bare row and a relation to this entity.
            if (!TextUtils.isEmpty(value.uponeId)) {
                hashSet.add(value.uponeId);
                addToMultiMap(map2, value.uponeId, entry.getKey());
            }
            // Each operable id goes under this entity in map3, and under its own parent in map2
            // when one is given.
            ArrayList<EntityService.OperableInfo> arrayList2 = value.operable;
            if (arrayList2 != null) {
                for (EntityService.OperableInfo operableInfo : arrayList2) {
                    addToMultiMap(map3, entry.getKey(), operableInfo.id);
                    hashSet.add(operableInfo.id);
                    if (!TextUtils.isEmpty(operableInfo.uponId)) {
                        addToMultiMap(map2, operableInfo.uponId, operableInfo.id);
                    }
                }
            }
            // Members are related under this entity. A null or empty member list adds nothing.
            putAllToMultiMap(map2, entry.getKey(), value.members);
        }
        if (z) {
            com.winom.olog.Log.info("EntityBiz", "parse cost: " + (System.currentTimeMillis() - jCurrentTimeMillis));
            jCurrentTimeMillis = System.currentTimeMillis();
        }
        // ids that come with full info are not inserted as bare ids
        Iterator it = hashSet2.iterator();
        while (it.hasNext()) {
            hashSet.remove(((EntityInfo) it.next()).getUid());
        }
        if (z) {
            entityDao.clear();
        }
        // Ids that only appear as references get bare rows. Full infos then replace whole rows.
        entityDao.insertUidsIgnore(hashSet);
        entityDao.replaceEntities(hashSet2);
        if (z) {
            com.winom.olog.Log.info("EntityBiz", "insert entity cost: " + (System.currentTimeMillis() - jCurrentTimeMillis) + " size1: " + hashSet.size() + " size2: " + hashSet2.size());
            jCurrentTimeMillis = System.currentTimeMillis();
        }
        if (z) {
            entityRelationDao.clear();
        }
        entityRelationDao.insertRelations(map2, 3);
        entityRelationDao.insertRelations(map3, 2);
        if (z) {
            com.winom.olog.Log.info("EntityBiz", "insert entityRelation cost: " + (System.currentTimeMillis() - jCurrentTimeMillis) + " size1: " + map2.size() + " size2: " + map3.size());
        }
        // The list order follows a HashSet and is unspecified.
        return new ArrayList(hashSet2);
    }

    /**
     * Fetches class str and blocks. A failed fetch is logged, and the local rows are returned
     * anyway.
     */
    @SuppressLint({"CheckResult"})
    public static List<EntityInfo> loadClassMembers(String str) {
        if (TextUtils.isEmpty(str)) {
            return new ArrayList();
        }
        try {
            fetchEntityInfos(Collections.singletonList(str)).blockingFirst();
        } catch (Exception e2) {
            com.winom.olog.Log.exception("EntityBiz", "updateMembersOfClass fail", e2);
        }
        return DataCenter.getAccountStorage().getEntityDao().findByType(str);
    }
}
