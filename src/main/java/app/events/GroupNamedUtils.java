/*
 * Syncs face features between a remote face service and local stores, and assigns temporary group
 * ids to users who have no stored group. fetchMissingFeatures pulls server features for related
 * users that lack them locally, and loadGroupFeatures hands out those local features, one fresh
 * group id per user, recording each id in groupCache. The upload methods recompute a group's
 * features through buildGroupFeatures and send them fire-and-forget; clearGroup deletes them
 * locally and, for related users, remotely. Every public entry point first returns early through
 * isFeatureDisabled, and groupCache is read and written only while holding cacheLock.
 */
package app.events;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.soldelix.bizgroup.model.UploadFeatureItem;
import com.soldelix.bizgroup.network.IFaceService;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.utils.IoUtils;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.sensetime.faceapi.model.FaceFeature;

import app.fentevia.FenteVia;
import app.fentevia.FenteViaDao;
import app.fentevia.FenteViaManager;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;
import app.face.group.FaceGrouping;

import androidx.core.util.Pair;

import kotlin.Triple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GroupNamedUtils {

    /**
     * Maps a temporary group id from loadGroupFeatures to (user id, account, sid), or to null when
     * the account link is incomplete. SparseArray is not thread-safe, so every access goes through
     * cacheLock.
     */
    private static final SparseArray<Triple<String, String, String>> groupCache = new SparseArray<>();
    private static final Object cacheLock = new Object();

    /**
     * Blocks on the network call, so it must run off the main thread. Returns true whenever the
     * server answered with a feature map, even if no usable feature came back, and false on a
     * disabled feature, missing storage, nothing to fetch, or a failed query.
     */
    public static boolean fetchMissingFeatures() {
        if (isFeatureDisabled()) {
            return false;
        }
        Set<String> userIds = new HashSet<>();
        AccountStorage accountStorage = DataCenter.getAccountStorage();
        if (accountStorage == null) {
            return false;
        }
        EntityDao accountEntityDao = accountStorage.getEntityDao();
        // First collects the uids related to the current user, then every user id related to each
        // of those, which gives the set of users whose features are wanted.
        Set<String> uids = accountEntityDao.findUidsByRelationAndType(DataCenter.getInstance().getCurrentUid(), 2, 4);
        Set<String> relatedUserIds = new HashSet<>();
        for (String u : uids) {
            Set<String> uid = accountEntityDao.findUidsByRelationAndType(u, 3, 1);
            relatedUserIds.addAll(uid);
            userIds.addAll(uid);
        }
        GroupDao groupDao = GroupDataManager.getInstance().getFeatureHelper();
        // Users that already have a stored group need no server features.
        userIds.removeAll(groupDao.getAllUserIds());

        FenteViaDao dao = FenteViaManager.getInstance().getDao();
        Set<String> uuids = dao.listUserIds();
        // This must run before uuids is trimmed below, so every user already holding local
        // features is skipped, not just the unrelated ones.
        userIds.removeAll(uuids);
        uuids.removeAll(relatedUserIds);
        // Local features of users no longer related are purged here, before the empty check, so
        // the cleanup happens even when nothing is fetched.
        dao.deleteUsers(uuids);
        if (userIds.isEmpty()) {
            return false;
        }
        IFaceService.QueryFaceResponse response = null;
        try {
            // blockingFirst waits for the first emission; any exception is logged and leaves
            // response null, which the next check turns into a false result.
            response = RetrofitClient.instance().createApiService(IFaceService.class).queryFeature(new IFaceService.FeatureIdsRequest(userIds)).blockingFirst();
        } catch (Exception e) {
            com.winom.olog.Log.exception("GroupNamedUtils", "query face error", e);
        }
        if (response == null || response.getFeatures() == null) {
            return false;
        }
        List<FenteVia> features = new ArrayList<>();
        Map<String, List<UploadFeatureItem>> allFeatures = response.getFeatures();
        Set<String> keySet = allFeatures.keySet();
        for (String userId : keySet) {
            List<UploadFeatureItem> userFeatures = allFeatures.get(userId);
            if (userFeatures == null) {
                continue;
            }
            for (UploadFeatureItem userFeature : userFeatures) {
                // Empty feature strings are skipped, so toFeatureBytes never returns null for rows
                // stored here.
                if (TextUtils.isEmpty(userFeature.getFeature())) {
                    continue;
                }
                FenteVia fenteVia = new FenteVia();
                fenteVia.setUserId(userId);
                fenteVia.setFaceQuality(userFeature.getQuality());
                fenteVia.setFeature(toFeatureBytes(userFeature.getFeature()));
                fenteVia.setPitch(userFeature.getPitch());
                fenteVia.setYaw(userFeature.getYaw());
                features.add(fenteVia);
            }
        }
        for (FenteVia feature : features) {
            dao.insertOrUpdate(feature);
        }
        return true;
    }

    /**
     * Uploads one group's recomputed features asynchronously; the network result is ignored and
     * only errors are logged.
     */
    @SuppressLint("CheckResult")
    public static void uploadDiffFeature(int groupId) {
        if (isFeatureDisabled()) {
            return;
        }
        GroupDao groupFeatureDao = GroupDataManager.getInstance().getFeatureHelper();
        GroupRelationDao groupTaskDao = GroupDataManager.getInstance().getTaskHelper();
        FenteViaDao fenteViaDao = FenteViaManager.getInstance().getDao();

        Map<String, List<UploadFeatureItem>> featureMap = new HashMap<>();
        // Runs synchronously, so the local features are read before this method returns, even
        // though the upload itself completes later on the IO scheduler.
        Pair<String, List<FaceFeature>> data = buildGroupFeatures(groupId, groupFeatureDao, groupTaskDao, fenteViaDao);
        if (data == null) {
            return;
        }
        List<UploadFeatureItem> features = new ArrayList<>();
        List<FaceFeature> featuresList = data.second;
        for (FaceFeature feature : featuresList) {
            UploadFeatureItem item = new UploadFeatureItem();
            item.setUserId(data.first);
            // The bytes are turned back into a string with the platform default charset, the
            // reverse of the getBytes call in toFeatureBytes.
            item.setFeature(new String(feature.getFeature()));
            item.setQuality(feature.getQuality());
            FaceInfo faceInfo = feature.getFaceInfo();
            if (faceInfo != null) {
                item.setPitch(faceInfo.pitch);
                item.setYaw(faceInfo.yaw);
            }
            features.add(item);
        }
        featureMap.put(data.first, features);
        RetrofitClient.instance().createApiService(IFaceService.class).updateFeature(new IFaceService.FeatureUpdateRequest(featureMap))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(response -> {
                }, e -> com.winom.olog.Log.exception("GroupNamedUtils", "checkAndUploadDiffFeature error", e));
    }

    /**
     * Batches several groups into one upload request. Groups for which buildGroupFeatures returns
     * null are left out, and if two groups resolve to the same user, the later one replaces the
     * earlier entry in featureMap.
     */
    @SuppressLint("CheckResult")
    public static void uploadDiffFeatures(Collection<Integer> groupIds) {
        if (isFeatureDisabled()) {
            return;
        }
        if (groupIds == null || groupIds.isEmpty()) {
            return;
        }
        GroupDao groupFeatureDao = GroupDataManager.getInstance().getFeatureHelper();
        GroupRelationDao groupTaskDao = GroupDataManager.getInstance().getTaskHelper();
        FenteViaDao fenteViaDao = FenteViaManager.getInstance().getDao();

        Map<String, List<UploadFeatureItem>> featureMap = new HashMap<>();
        for (Integer groupId : groupIds) {
            Pair<String, List<FaceFeature>> data = buildGroupFeatures(groupId, groupFeatureDao, groupTaskDao, fenteViaDao);
            if (data == null) {
                continue;
            }
            List<UploadFeatureItem> features = new ArrayList<>();
            List<FaceFeature> featuresList = data.second;
            for (FaceFeature feature : featuresList) {
                UploadFeatureItem item = new UploadFeatureItem();
                item.setUserId(data.first);
                item.setFeature(new String(feature.getFeature()));
                item.setQuality(feature.getQuality());
                FaceInfo faceInfo = feature.getFaceInfo();
                if (faceInfo != null) {
                    item.setPitch(faceInfo.pitch);
                    item.setYaw(faceInfo.yaw);
                }
                features.add(item);
            }
            featureMap.put(data.first, features);
        }
        RetrofitClient.instance().createApiService(IFaceService.class).updateFeature(new IFaceService.FeatureUpdateRequest(featureMap))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(response -> {
                }, e -> com.winom.olog.Log.exception("GroupNamedUtils", "checkAndUploadDiffFeature error", e));
    }

    /**
     * Removes a user's features locally at once, and on the server only when the user's entity is
     * among the current user's related uids.
     */
    @SuppressLint("CheckResult")
    public static void clearGroup(String userId) {
        if (isFeatureDisabled()) {
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        AccountStorage accountStorage = DataCenter.getAccountStorage();
        if (accountStorage == null) {
            return;
        }
        String currentUid = DataCenter.getInstance().getCurrentUid();
        if (TextUtils.isEmpty(currentUid)) {
            return;
        }
        // The local delete happens before the relation checks, so it also runs for users whose
        // server copy is kept.
        FenteViaManager.getInstance().getDao().deleteByUserId(userId);
        EntityRelationDao entityRelationDao = accountStorage.getEntityStore();
        if (entityRelationDao == null) {
            return;
        }
        String uid = entityRelationDao.findEntityA(userId);
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        EntityDao accountEntityDao = accountStorage.getEntityDao();
        if (accountEntityDao == null) {
            return;
        }
        Set<String> uids = accountEntityDao.findUidsByRelationAndType(currentUid, 2, 4);
        // Only users linked to one of the current user's related uids get a server-side delete
        // request.
        if (!uids.contains(uid)) {
            return;
        }
        RetrofitClient.instance().createApiService(IFaceService.class).deleteFeature(new IFaceService.FeatureIdsRequest(Collections.singleton(userId)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(response -> {
                }, e -> com.winom.olog.Log.exception("GroupNamedUtils", "clearGroup error: " + userId, e));
    }

    /**
     * Drops every cached group whose user id or account is in removeUsers; the sid in the third
     * slot is not matched.
     */
    public static void removeCachedGroups(Set<String> removeUsers) {
        if (isFeatureDisabled()) {
            return;
        }
        synchronized (cacheLock) {
            // Iterating from the end keeps removeAt from shifting the indices still to be visited.
            for (int i = groupCache.size() - 1; i >= 0; i--) {
                Triple<String, String, String> value = groupCache.valueAt(i);
                if (value == null) {
                    continue;
                }
                String first = value.getFirst();
                String second = value.getSecond();
                if (removeUsers.contains(first) || removeUsers.contains(second)) {
                    groupCache.removeAt(i);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty string; otherwise encodes with the platform default charset
     * after the padding below.
     */
    private static byte[] toFeatureBytes(String feature) {
        if (TextUtils.isEmpty(feature)) {
            return null;
        }
        // features shorter than 701 chars get a trailing NUL
        if (feature.length() < 701) {
            feature += "\0";
        }
        return feature.getBytes();
    }

    // Next id above the highest group id stored in the group tables, never below 100000.
    private static int nextGroupId() {
        // For example, if the three maxima come back as 100041, 100007 and 100012, ctn ends at
        // 100041 and the method returns 100042.
        final int minGroupId = 100000;

        String sql1 = String.format(Locale.ENGLISH, "SELECT MAX(%s) as ctn FROM %s WHERE %s >= %d",
                "group_id", "t_group", "group_id", minGroupId);
        String sql2 = String.format(Locale.ENGLISH, "SELECT MAX(%s) as ctn FROM %s WHERE %s >= %d",
                "st_group_id", "t_group_relation", "st_group_id", minGroupId);
        String sql3 = String.format(Locale.ENGLISH, "SELECT MAX(%s) as ctn FROM %s WHERE %s >= %d",
                "class_group_id", "t_group_relation", "class_group_id", minGroupId);
        SQLiteDatabase database = GroupDataManager.getInstance().getRepo().getReadableDatabase();
        Cursor cursor = null;
        int ctn = -1;
        try {
            // Each cursor is closed before the variable is reused for the next query; the finally
            // block closes only the last one.
            cursor = !(database instanceof SQLiteDatabase)? database.rawQuery(sql1, null):NBSSQLiteInstrumentation.rawQuery(database, sql1, null);
            if (cursor.moveToFirst()) {
                // Taking the max across all three queries keeps the new id above every id used in
                // either table.
                ctn = Math.max(cursor.getInt(cursor.getColumnIndex("ctn")), ctn);
            }
            IoUtils.closeQuietly(cursor);
            cursor = !(database instanceof SQLiteDatabase)? database.rawQuery(sql2, null):NBSSQLiteInstrumentation.rawQuery(database, sql2, null);
            if (cursor.moveToFirst()) {
                ctn = Math.max(cursor.getInt(cursor.getColumnIndex("ctn")), ctn);
            }
            IoUtils.closeQuietly(cursor);
            cursor = !(database instanceof SQLiteDatabase)? database.rawQuery(sql3, null):NBSSQLiteInstrumentation.rawQuery(database, sql3, null);
            if (cursor.moveToFirst()) {
                ctn = Math.max(cursor.getInt(cursor.getColumnIndex("ctn")), ctn);
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        // If every query yields 0 or ctn stays -1, id becomes 1 or 0, is raised to 3, then lifted
        // to 100003.
        int id = ctn + 1;
        if (id < 3) {
            id = 3;
        }
        if (id < 100000) {
            id += 100000;
        }
        return id;
    }

    /**
     * Returns the group's user id with the features that remain to upload, or null when the group
     * has no user or nothing is left.
     */
    private static Pair<String, List<FaceFeature>> buildGroupFeatures(int groupId,
                                                             GroupDao groupFeatureDao,
                                                             GroupRelationDao groupTaskDao,
                                                             FenteViaDao fenteViaDao) {
        String userId = groupFeatureDao.getUserIdByGroupId(groupId);
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        // The list from loadFeatures is extended in place with the group's task features, so it
        // must be mutable.
        List<FaceFeature> localFeatureList = fenteViaDao.loadFeatures(userId);
        List<FaceFeature> allFeatures = groupTaskDao.getFeaturesByGroup(groupId);
        localFeatureList.addAll(allFeatures);
        for (FaceFeature feature : localFeatureList) {
            // Every merged feature is tagged with the same group id 100 before grouping.
            feature.setGroupId(100);
        }
        FaceGrouping.groupAndFilter(localFeatureList);
        if (localFeatureList.isEmpty()) {
            return null;
        }
        for (Iterator<FaceFeature> iterator = localFeatureList.iterator(); iterator.hasNext(); ) {
            FaceFeature feature = iterator.next();
            // Features left marked as selected after grouping are dropped; only unselected ones
            // are uploaded.
            if (feature.isSelected()) {
                iterator.remove();
            }
        }
        if (localFeatureList.isEmpty()) {
            return null;
        }
        return new Pair<>(userId, localFeatureList);
    }

    /**
     * Returns null when the feature is disabled, when groupId is below 3, when the id was never
     * cached, and when it was cached with an incomplete account link, so callers cannot tell these
     * cases apart.
     */
    public static Triple<String, String, String> getCachedGroup(int groupId) {
        if (isFeatureDisabled()) {
            return null;
        }
        if (groupId < 3) {
            return null;
        }
        synchronized (cacheLock) {
            return groupCache.get(groupId);
        }
    }

    /**
     * Gives each related user without a stored group a new consecutive group id, starting at
     * nextGroupId, and returns all their local features tagged with that id.
     */
    public static List<IFaceFeatureInfo> loadGroupFeatures() {
        if (isFeatureDisabled()) {
            return new ArrayList<>();
        }
        Set<String> userIds = new HashSet<>();
        Map<String, String> baby2Account = new HashMap<>();
        Map<String, String> account2User = new HashMap<>();
        AccountStorage accountStorage = DataCenter.getAccountStorage();
        if (accountStorage == null) {
            return new ArrayList<>();
        }
        EntityDao accountEntityDao = accountStorage.getEntityDao();
        EntityRelationDao accountEntityStore = accountStorage.getEntityStore();
        Set<String> uids = accountEntityDao.findUidsByRelationAndType(DataCenter.getInstance().getCurrentUid(), 2, 4);
        for (String u : uids) {
            Set<String> uid = accountEntityDao.findUidsByRelationAndType(u, 3, 1);
            userIds.addAll(uid);
            for (String baby : uid) {
                baby2Account.put(baby, u);
            }
            // Records the entity-A id of each account, which becomes the sid in the cache triple.
            account2User.put(u, accountEntityStore.findEntityA(u));
        }

        GroupDao groupFeatureDao = GroupDataManager.getInstance().getFeatureHelper();
        // Users with a stored group keep it and get no temporary id.
        userIds.removeAll(groupFeatureDao.getAllUserIds());

        FenteViaDao fenteViaDao = FenteViaManager.getInstance().getDao();
        List<IFaceFeatureInfo> result = new ArrayList<>();

        int groupId = nextGroupId();
        if (groupId < 50000) {
            return new ArrayList<>();
        }
        synchronized (cacheLock) {
            // The whole loop holds cacheLock, so readers never see a partly filled batch of ids.
            for (String userId : userIds) {
                List<FaceFeature> localFeatureList = fenteViaDao.loadFeatures(userId);
                for (FaceFeature feature : localFeatureList) {
                    feature.setUserGroupId(groupId);
                    feature.setGroupId(groupId);
                    String account = baby2Account.get(userId);
                    String sid = null;
                    if (!TextUtils.isEmpty(account)) {
                        sid = account2User.get(account);
                    }
                    if (TextUtils.isEmpty(account) || TextUtils.isEmpty(sid)) {
                        // A null entry marks ids whose user lacks an account or sid;
                        // getCachedGroup reports these the same as unknown ids.
                        groupCache.put(groupId, null);
                    } else {
                        groupCache.put(groupId, new Triple<>(userId, account, sid));
                    }
                }
                result.addAll(localFeatureList);
                // The id advances once per user, even when that user has no local features and so
                // got no cache entry.
                groupId++;
            }
        }
        return result;
    }

    /**
     * True only when account storage exists and its account type is 1; with no storage it returns
     * false and callers go on to their own null checks.
     */
    private static boolean isFeatureDisabled() {
        AccountStorage accountStorage = DataCenter.getAccountStorage();
        return accountStorage != null && accountStorage.getAccount().getType() == 1;
    }

    /**
     * Empty userId re-uploads the group. Otherwise the group is re-uploaded only when there was a
     * previous user, and userId's features are then cleared.
     */
    public static void refreshGroup(int groupId, String userId, String oldUserId) {
        if (isFeatureDisabled()) {
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            GroupNamedUtils.uploadDiffFeature(groupId);
        } else {
            if (!TextUtils.isEmpty(oldUserId)) {
                // Called before clearGroup, so buildGroupFeatures reads the local features before
                // clearGroup deletes userId's rows.
                GroupNamedUtils.uploadDiffFeature(groupId);
            }
            GroupNamedUtils.clearGroup(userId);
        }
    }
}
