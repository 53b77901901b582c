/*
 * Keeps process-wide app data: shared DAOs that init builds on one common database, and the
 * current account's AccountStorage, which setAccount replaces and clearAccount drops. Setting an
 * account starts a relations sync. scheduleRelationsSync hands fetchRelations to ThreadManager,
 * and its retrying RxJava subscription delivers to onRelationsLoaded. applyRelations then fetches
 * user infos for every referenced id, saves everything, records the relation ids for the current
 * uid and repairs the current entity. Registered AccountListeners hear of account changes and
 * suspension, and process lifecycle events flush pending writes. init must run before anything
 * that uses dbWriter or the DAOs.
 */
package com.soldelix.tonot.common.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.ErrorCode;
import com.soldelix.tonot.common.network.IManageService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.RetryPolicyHandler;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ProcessUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.winom.olog.Log;
import app.download.EntityBiz;
import app.kit.common.base.events.RelationsRefreshedEvent;
import app.data.local.AccountDao;
import app.data.local.AccountInfo;
import app.data.local.AlbumBackgroundDao;
import app.data.local.AlbumLayoutDao;
import app.data.local.CameraConfig;
import app.data.local.CommonDatabaseHelper;
import app.data.local.OwnGalleryDao;
import app.data.local.ResourceDao;
import app.data.local.SysConfigDao;
import app.data.local.WordBankDao;
import app.data.local.WordBankInfo;
import app.data.local.WordRecordDao;
import app.util.AppProperties;
import app.service.ServiceManager;
import app.service.refresh.Refreshable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataCenter implements LifecycleObserver {
    /**
     * The JVM initializes this holder once, on the first getInstance call, and that creates the
     * single instance.
     */
    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final DataCenter instance = new DataCenter();
    }

    /**
     * The map keeps insertion order, so listeners are notified in registration order.
     * registerListener keeps the keys unique.
     */
    private Map<String, AccountListener> listeners = new LinkedHashMap<>();
    private boolean inForeground = false;
    /**
     * True once relations have been applied for the current account. setAccount and clearAccount
     * reset it, and scheduleRelationsSync skips fetching while it is set.
     */
    private AtomicBoolean relationsLoaded = new AtomicBoolean(false);
    /**
     * Null before setAccount and after clearAccount. Many static getters below return it without a
     * check.
     */
    private AccountStorage accountStorage;
    private CommonDatabaseHelper environment;
    private AccountDao accountRepository;
    private ResourceDao groupStore;
    private OwnGalleryDao userStore;
    private AlbumBackgroundDao scriptStore;
    private AlbumLayoutDao settingStore;
    private WordBankDao messageQueue;
    private WordRecordDao sessionStore;
    private SysConfigDao dbWriter;
    /**
     * init hands its looper to dbWriter and taskRunner.
     */
    private HandlerThread operatorThread;
    private CameraConfig taskRunner;
    /**
     * Disposed or replaced only inside synchronized(this).
     */
    private io.reactivex.disposables.Disposable relationsSubscription;

    /**
     * Returns the same object as getWordBankDao, and null until init runs.
     */
    public static WordBankDao getMessageQueue() {
        return getInstance().messageQueue;
    }

    public static WordRecordDao getSessionStore() {
        return getInstance().sessionStore;
    }

    /**
     * Runs on the computation scheduler from fetchRelations. The flag is set only if
     * applyRelations returns without throwing. A throw here reaches the subscription's error
     * handler, which logs it.
     */
    private void onRelationsLoaded(EntityService.RelationsResponse response) throws Exception {
        applyRelations(response, true);
        relationsLoaded.set(true);
    }

    private void saveAccount(AccountInfo account) {
        accountRepository.saveAccount(account);
    }

    private void notifyAccountChanged() {
        for (AccountListener listener : listeners.values()) {
            listener.onAccountChanged();
        }
    }

    // Keeps the current entity if it is still among the relations, else falls back to the last entity of type 4
    private void ensureCurrentEntity(Map<String, EntityService.EntityInfo> relations) {
        if (accountStorage == null) {
            return;
        }
        String currentEntityId = accountStorage.getCurrentEntityId();
        String genesisEntity = "";
        boolean found = false;
        for (String key : relations.keySet()) {
            EntityService.EntityInfo entityInfo = relations.get(key);
            if (entityInfo == null) {
                continue;
            }
            if (TextUtils.equals(entityInfo.id, currentEntityId)) {
                found = true;
                break;
            }
            if (entityInfo.type == 4) {
                genesisEntity = entityInfo.id;
            }
        }
        // Example: with current id "c9" and relations {a: type 4, b: type 2}, "c9" is not found,
        // so the current id becomes "a". With no type-4 entity it becomes empty. Which type-4
        // entity counts as last depends on the map's iteration order, and null entries are
        // skipped.
        if (!found) {
            accountStorage.setCurrentEntityId(genesisEntity);
        }
    }

    /**
     * getAccStg, getAccountManager, getStorage and getCurrentUser below return the same field, and
     * all yield null when no account is set.
     */
    public static AccountStorage getAccountStorage() {
        return getInstance().accountStorage;
    }

    public static AccountStorage getAccStg() {
        return getInstance().accountStorage;
    }

    public static AccountStorage getAccountManager() {
        return getInstance().accountStorage;
    }

    public static AccountStorage getStorage() {
        return getInstance().accountStorage;
    }

    public static AccountStorage getCurrentUser() {
        return getInstance().accountStorage;
    }

    /**
     * Returns the same object as getSettingStore, just as getBackgroundDao matches getScriptStore.
     */
    public static AlbumLayoutDao getLayoutDao() {
        return getInstance().settingStore;
    }

    public static AlbumBackgroundDao getBackgroundDao() {
        return getInstance().scriptStore;
    }

    public static WordBankDao getWordBankDao() {
        return getInstance().messageQueue;
    }

    /**
     * An instance method, unlike its neighbours, that returns null when no account is set.
     */
    public app.config2.UserConfig getUserConfig() {
        return accountStorage == null ? null : accountStorage.getUserConfig();
    }

    public static AccountDao getAccountRepository() {
        return getInstance().accountRepository;
    }

    public static AlbumBackgroundDao getScriptStore() {
        return getInstance().scriptStore;
    }

    public static AlbumLayoutDao getSettingStore() {
        return getInstance().settingStore;
    }

    public static CameraConfig getTaskRunner() {
        return getInstance().taskRunner;
    }

    public static DataCenter getInstance() {
        return DataCenter.SingletonHolder.instance;
    }

    private Set<String> collectIds(Map<String, EntityService.EntityInfo> relations) {
        // Gathers every id the relations refer to: each entry's uponeId, its operable ids and its
        // non-empty members. The set drops duplicates, so an id shared by several entries is
        // fetched once.
        Set<String> ids = new HashSet<>();
        for (Map.Entry<String, EntityService.EntityInfo> entry : relations.entrySet()) {
            Log.infoFormat("DataCenter", "Operable: %s", entry.getKey());
            EntityService.EntityInfo entityInfo = entry.getValue();
            if (!TextUtils.isEmpty(entityInfo.uponeId)) {
                ids.add(entityInfo.uponeId);
            }
            if (entityInfo.operable != null) {
                for (EntityService.OperableInfo operableInfo : entityInfo.operable) {
                    ids.add(operableInfo.id);
                }
            }
            if (!CollectionUtils.isEmpty(entityInfo.members)) {
                for (String member : entityInfo.members) {
                    if (TextUtils.isEmpty(member)) {
                        continue;
                    }
                    ids.add(member);
                }
            }
        }
        return ids;
    }

    public static ResourceDao getGroupStore() {
        return getInstance().groupStore;
    }

    public static OwnGalleryDao getUserStore() {
        return getInstance().userStore;
    }

    public static SysConfigDao getDbWriter() {
        return getInstance().dbWriter;
    }

    @SuppressLint("CheckResult")
    private EntityService.UserInfoResponse fetchUserInfos(Set<String> userIds) {
        // Returns null without a request for a null or empty set, and also returns null if the
        // blocking call throws. Callers treat null as meaning no extra user info.
        if (CollectionUtils.isEmpty(userIds)) {
            return null;
        }
        EntityService service = RetrofitClient.instance()
                .createApiService(EntityService.class);
        EntityService.UserInfoRequest request = new EntityService.UserInfoRequest(new ArrayList<>(userIds));
        try {
            // blockingFirst holds the calling thread until the first response arrives, so the
            // caller waits for the whole network round trip.
            return service.getUserInfos(request).blockingFirst();
        } catch (Exception e) {
            Log.exception("DataCenter", "getUserInfoSync error", e);
        }
        return null;
    }

    @SuppressLint("CheckResult")
    public void refreshRelations() {
        EntityService service = RetrofitClient.instance()
                .createApiService(EntityService.class);
        // A blocking counterpart of fetchRelations that runs the same steps as applyRelations,
        // without retry. An exception from blockingFirst propagates to the caller, while a null or
        // non-OK response only logs.
        EntityService.RelationsResponse response = service.getRelations().blockingFirst();
        if (response == null || response.errCode != ErrorCode.OK) {
            Log.error("DataCenter", "Get Relation fail response: " + (response == null ? null : response.errCode));
            return;
        }
        response.operables = CollectionUtils.nullToEmptyMap(response.operables);
        Set<String> userIds = collectIds(response.operables);
        EntityService.UserInfoResponse userInfoResponse = fetchUserInfos(userIds);

        // Requires a set account, because getAccountStorage() is used here without a null check.
        EntityRelationDao dao = getAccountStorage().getEntityStore();
        //转存一份
        Map<String, EntityService.EntityInfo> relations = new HashMap<>();
        if (userInfoResponse != null && userInfoResponse.userInfos != null) {
            // User infos go in first and operables after, so an id present in both keeps its
            // operables entry. Example: if key u1 appears in both maps, the result holds
            // response.operables' u1.
            relations.putAll(userInfoResponse.userInfos);
        }
        if (response.operables != null) {
            relations.putAll(response.operables);
        }
        EntityBiz.saveUserInfosAndRelations(relations, true);
        String currentUid = getCurrentUid();
        for (String key : response.operables.keySet()) {
            Log.infoFormat("DataCenter", "Operable: %s", key);
        }
        // Stores the relation keys for the current uid with type 2, then makes sure the current
        // entity is one of them.
        dao.insertRelations(currentUid, response.operables.keySet(), 2);
        ensureCurrentEntity(response.operables);
        org.greenrobot.eventbus.EventBus.getDefault().post(new RelationsRefreshedEvent());
        ServiceManager.getInstance().getService(Refreshable.class).refresh();
        relationsLoaded.set(true);
        Log.info("DataCenter", "Refresh Relation Success");
    }

    /**
     * Must run once before the getters or any method that touches dbWriter. Every DAO shares one
     * CommonDatabaseHelper. Registering as a ProcessLifecycleOwner observer routes app start and
     * stop to onForeground and onBackground.
     */
    public void init(Context context) {
        operatorThread = new HandlerThread("operator_thread");
        operatorThread.start();
        environment = new CommonDatabaseHelper(context);
        accountRepository = new AccountDao(environment);
        groupStore = new ResourceDao(environment);
        userStore = new OwnGalleryDao(environment);
        scriptStore = new AlbumBackgroundDao(environment);
        settingStore = new AlbumLayoutDao(environment);
        messageQueue = new WordBankDao(environment);
        sessionStore = new WordRecordDao(environment);
        dbWriter = new SysConfigDao(environment, operatorThread.getLooper());
        taskRunner = new CameraConfig(environment, operatorThread.getLooper());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public boolean isLoggedIn() {
        return accountStorage != null && !TextUtils.isEmpty(accountStorage.getAccount().getUid());
    }

    /**
     * Listeners suspend in registration order before dbWriter flushes.
     */
    public void suspend() {
        for (AccountListener listener : listeners.values()) {
            listener.onSuspend();
        }
        dbWriter.flush();
    }

    /**
     * sync controls only whether RelationsRefreshedEvent is posted, and the Refreshable service is
     * refreshed either way. The method runs on the caller's thread and blocks on fetchUserInfos.
     */
    public void applyRelations(EntityService.RelationsResponse response, boolean sync) {
        response.operables = CollectionUtils.nullToEmptyMap(response.operables);
        Set<String> userIds = collectIds(response.operables);
        EntityService.UserInfoResponse userInfoResponse = fetchUserInfos(userIds);
        EntityRelationDao dao = getAccountStorage().getEntityStore();
        //转存一份
        Map<String, EntityService.EntityInfo> relations = new HashMap<>();
        if (userInfoResponse != null && userInfoResponse.userInfos != null) {
            relations.putAll(userInfoResponse.userInfos);
        }
        if (response.operables != null) {
            relations.putAll(response.operables);
        }
        EntityBiz.saveUserInfosAndRelations(relations, true);
        dao.insertRelations(getCurrentUid(), response.operables.keySet(), 2);
        ensureCurrentEntity(response.operables);
        if (sync) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new RelationsRefreshedEvent());
        }
        ServiceManager.getInstance().getService(Refreshable.class).refresh();
        Log.info("DataCenter", "Refresh Relation Success");
    }

    public void setAccount(AccountInfo account) {
        // The account row is saved through ThreadManager while the rest of this method continues,
        // so the save may still be pending when listeners are notified.
        ThreadManager.getInstance().execute(() -> {
            saveAccount(account);
        });
        Log.info("DataCenter", "setAccount uid: " + account.getUid());
        // Key 1 holds the uid set here, and clearAccount resets it to empty.
        dbWriter.putString(1, account.getUid());
        dbWriter.flush();
        // Listeners are told only after the new storage is in place, so they read the new account.
        accountStorage = new AccountStorage(AppProperties.getInstance().getContext(), account);
        notifyAccountChanged();
        // The flag is cleared so that scheduleRelationsSync fetches for the new account. In the
        // publish process the method stops before any sync.
        relationsLoaded.set(false);
        if (ProcessUtils.isPublishProcess()) {
            return;
        }
        scheduleRelationsSync();
    }

    @SuppressLint("CheckResult")
    public void syncScripts() {
        IManageService manageService = RetrofitClient.instance().createApiService(IManageService.class);
        // Key 10 holds the script version stored from the last non-empty response, and reads 0
        // before any such response.
        int version = getDbWriter().getInt(10, 0);
        IManageService.ScriptResponse response = null;
        try {
            response = manageService.queryScript(new IManageService.ScriptRequest(version)).blockingFirst();
        } catch (Exception e) {
            Log.exception("DataCenter", "syncWordBank Exception %s", e);
            e.printStackTrace();
        }
        if (response == null) {
            Log.error("DataCenter", "syncWordBank error response ==null");
            return;
        }
        // An empty or null data list leaves the stored version unchanged. Otherwise the version is
        // saved and flushed before the items are inserted.
        if (!CollectionUtils.isEmpty(response.data)) {
            getDbWriter().putInt(10, response.version);
            getDbWriter().flush();
            for (IManageService.WordBankResponseItem item : response.data) {
                getMessageQueue().insert(new WordBankInfo(item.scriptId, item.script, item.tagName, item.tagId));
            }
        }
    }

    public void registerListener(String id, AccountListener listener) {
        // A duplicate id throws. A listener added while an account is set gets onAccountChanged at
        // once.
        if (listeners.containsKey(id)) {
            throw new RuntimeException("name already have");
        }
        listeners.put(id, listener);
        if (accountStorage != null) {
            listener.onAccountChanged();
        }
    }

    public void scheduleRelationsSync() {
        synchronized (this) {
            // An in-flight fetch is disposed even when relations are already loaded. The field
            // keeps the disposed reference until fetchRelations replaces it.
            if (relationsSubscription != null) {
                relationsSubscription.dispose();
            }
        }
        if (relationsLoaded.get()) {
            return;
        }
        ThreadManager.getInstance().execute(() -> fetchRelations());
    }

    @SuppressLint("CheckResult")
    public void fetchRelations() {
        final EntityService service = RetrofitClient.instance()
                .createApiService(EntityService.class);
        synchronized (this) {
            if (relationsSubscription != null) {
                relationsSubscription.dispose();
            }
            // retryWhen resubscribes according to RetryPolicyHandler(30). The request runs on the
            // io scheduler and onRelationsLoaded on computation, so AccountStorage receives the
            // current entity off the main thread.
            relationsSubscription = service.getRelations().retryWhen(new RetryPolicyHandler(30)).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.schedulers.Schedulers.computation())
                    .subscribe(response -> onRelationsLoaded(response), e -> Log.exception("DataCenter", "Get Relation fail", e));
        }
    }

    public void clearAccount() {
        // The subscription is disposed first, so a late response cannot apply relations to an
        // account being cleared.
        synchronized (this) {
            if (relationsSubscription != null) {
                relationsSubscription.dispose();
                relationsSubscription = null;
            }
        }
        // suspend runs while accountStorage is still set, so listeners can still read the account
        // in onSuspend.
        suspend();
        AccountInfo account = getInstance().getAccount();
        // The account row is saved again with its token cleared.
        if (account != null) {
            account.setUid(getCurrentUid());
            account.setToken(null);
            accountRepository.saveAccount(account);
        }
        dbWriter.putString(1, "");
        dbWriter.flush();
        if (accountStorage != null) {
            accountStorage.clearAccountSession();
        }
        accountStorage = null;
        relationsLoaded.set(false);
    }

    public AccountInfo getAccount() {
        return accountStorage == null ? null : accountStorage.getAccount();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackground() {
        Log.info("DataCenter", "onBackground");
        inForeground = false;
        // Flushes pending dbWriter writes and commits the account config when the app leaves the
        // foreground.
        dbWriter.flush();
        if (accountStorage != null) {
            accountStorage.getMetaStore().commit();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForeground() {
        Log.info("DataCenter", "onForeground");
        inForeground = true;
    }

    public boolean isRelationsLoaded() {
        return relationsLoaded.get();
    }

    public String getCurrentUid() {
        AccountInfo accountInfo = getAccount();
        return accountInfo == null ? null : accountInfo.getUid();
    }

    private DataCenter() {
    }
}
