/*
 * Inserts publish tasks into the account's publish DAO, marks the matching group relations as
 * publishing, and binds to PublishService so it can upload them. Every bind goes through
 * checkNetworkAndStart: when the network is down, or cellular is disallowed without wifi, it
 * flushes the bridge and unbinds instead. serviceConnection links deathRecipient and registers
 * daoListener, and the service then pushes DAO change events back to the local DAOs through
 * notifyChange. resourceDao is assigned only in init, so init has to run before any path that
 * reaches it. A lazily created singleton registers itself on the default EventBus so each
 * NetworkStatusEvent re-runs the network check.
 */
package com.soldelix.bizteacher.mgr.publish;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.soldelix.bizgroup.DaoListener;
import com.soldelix.bizgroup.IPublishBridge;
import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.bizgroup.model.PublishListAlbumItem;
import com.soldelix.bizgroup.share.PhotoOssHelper;
import com.soldelix.bizgroup.storage.GroupRelationDao;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.NetworkStatusEvent;
import com.soldelix.tonot.common.network.NetworkUtils;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;

import app.model2.SelectionHolder;
import app.util.AppProperties;
import app.events.EventPoster;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@NBSInstrumented
public class PublishBridgeManager {

    /**
     * Set to true when a network check fails while countActive() is nonzero. It is cleared only in
     * resetUnstartTasks, after pending tasks have been restarted.
     */
    private AtomicBoolean needRestart = new AtomicBoolean(false);

    private GroupRelationDao relationDao;
    /**
     * A GroupDao from GroupDataManager, used only by hasAlbumUsage to look up relation ids by md5
     * and class id.
     */
    private GroupDao photoDao;
    private PhotoDao albumDao;
    private PublishDao resourceDao;

    /**
     * Callback object handed to the service. The key says which DAO the event came from: 2 goes to
     * the publish DAO, 1 goes to the relation DAO, and any other key is dropped. Photo events
     * arrive through onItemUpdated instead.
     */
    private DaoListener daoListener = new DaoListener.DaoListenerStub() {
        @Override
        public void onClear() throws RemoteException {
            // Posts a SelectionHolder with selectedIndex 1 on the default EventBus.
            SelectionHolder holder = new SelectionHolder();
            holder.selectedIndex = 1;
            EventBus.getDefault().post(holder);
        }

        @Override
        public void onItemInserted(int key, int event, long id, int classId) throws RemoteException {
            if (key == 2) {
                // resourceDao is null until init runs, unlike relationDao, which the constructor
                // sets.
                if (resourceDao != null) {
                    resourceDao.notifyChange(event, id, classId);
                }
            } else if (key == 1) {
                relationDao.notifyChange(event, id, classId);
            }
        }

        @Override
        public void onItemUpdated(int key, int event, String id, int classId) throws RemoteException {
            // The string id is treated as an md5. The photo's OSS url is renewed asynchronously
            // before local listeners are told of the change.
            PhotoOssHelper.renewOssUrlAsync(albumDao.findByMd5(id));
            albumDao.notifyChange(event, id, classId);
        }

        @Override
        public void onSyncComplete() throws RemoteException {
            // The boolean result is ignored. If active tasks remain this rebinds, and otherwise it
            // does nothing.
            unbindIfNoListeners();
        }
    };

    /**
     * When the service process dies, the stale proxy is dropped and bindService runs again. That
     * call still passes the network check and binds only if pending tasks exist.
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        public void binderDied() {
            Logger2.info("PublishBridgeManager", "Binder Died");
            if (bridge != null) {
                // 移除死亡监听
                bridge.asBinder().unlinkToDeath(deathRecipient, 0);
                bridge = null;
            }
            bindService();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger2.info("PublishBridgeManager", "onServiceConnected");
            // If linkToDeath or registerListener throws, bridge stays set even though the listener
            // may not be registered.
            bridge = IPublishBridge.IPublishBridgeStub.asInterface(service);
            try {
                // 设置死亡监听
                bridge.asBinder().linkToDeath(deathRecipient, 0);
                bridge.registerListener(daoListener);
            } catch (RemoteException e) {
                Logger2.error("PublishBridgeManager", e.getMessage(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger2.info("PublishBridgeManager", "onServiceDisconnected");
            // Hands off to a worker thread because the follow-up queries the publish DAO.
            reconnectLater();
        }
    };

    /**
     * Non-null only while bound. It is set in onServiceConnected and cleared on binder death and
     * in unbindListenerNow, and startUploadService uses it to choose between poking the service
     * and binding anew.
     */
    private IPublishBridge bridge;

    /**
     * Runs on a worker thread. Running tasks are reset to state 0 before hasPending is checked, so
     * interrupted uploads count as pending and get restarted.
     */
    private void resetUnstartTasks() {
        // 网络发生变化，把所有发布中记录更新到未开始
        for (PublishTask task : this.resourceDao.queryRunningIds()) {
            Logger2.info("PublishBridgeManager", "[checkTaskWhenNetworkChanged] update to unstart: " + task);
            this.resourceDao.updateState(task, 0);
        }
        // 有待开始的立刻开始
        if (this.resourceDao.hasPending()) {
            Logger2.info("PublishBridgeManager", "[checkTaskWhenNetworkChanged] hasUnStartTask");
            // Binding is posted to the main thread. needRestart is cleared only when something is
            // actually restarted.
            ThreadManager.getInstance().runOnMainThread(this::uploadNowAgain);
            this.needRestart.set(false);
        }
    }

    /**
     * uploadNow and uploadNowAgain both do nothing but startUploadService.
     */
    private void uploadNow() {
        startUploadService();
    }

    private void unbindListener() {
        unbindListenerNow();
    }

    private void uploadNowAgain() {
        startUploadService();
    }

    /**
     * Private, so instances come only from SingletonHolder. resourceDao is left unset here because
     * it depends on the account storage.
     */
    private PublishBridgeManager() {
        this.relationDao = StorageManager.getInstance().getMemberDao();
        this.photoDao = GroupDataManager.getInstance().getFeatureHelper();
        this.albumDao = StorageManager.getInstance().getPhotoDao();

        EventBus.getDefault().register(this);
    }

    private void unbindWhenIdle() {
        if (unbindIfNoListeners()) {
            return;
        }
        // No active tasks remain, so unregistering and unbinding is done on the main thread.
        ThreadManager.getInstance().runOnMainThread(this::unbindListener);
    }

    /**
     * Posts a single HideEvent for a whole batch, and only when some task in it had album usage.
     */
    private void postAlbumUsageEvent(boolean hasAlbumUsage) {
        Logger2.info("PublishBridgeManager", "postAlbumUsageEventIfNecessary hasAlbumUsage: " + hasAlbumUsage);
        if (!hasAlbumUsage) {
            return;
        }
        EventBus.getDefault().post(new EventPoster.HideEvent());
    }

    /**
     * Keeps the latest non-empty class id. For class ids "a", "" and "b" the result is "b", and
     * for "a" and "" it stays "a".
     */
    private String pickClassId(String last, PublishTask task) {
        return !TextUtils.isEmpty(task.getClassId()) ? task.getClassId() : last;
    }

    private void saveClassIdOfLastSavedAlbum(String classId) {
        Logger2.info("PublishBridgeManager", "[setClassIdOfLastSavedAlbum] classIdOfLastSavedAlbum: " + classId);
        // An empty or null id leaves the previously stored setting untouched.
        if (TextUtils.isEmpty(classId)) {
            return;
        }
        DataCenter.getAccountStorage().getMetaStore().setStringSetting23(classId);
    }

    /**
     * Writes state 2 to the given relation ids, through updateClassPublish for special tasks and
     * updatePublishState otherwise. An empty set still reaches the DAO call.
     */
    private void updateGroupRelationPublishing(PublishTask task, Set<Long> relationIds) {
        Logger2.info("PublishBridgeManager", "[setGroupRelationPublishing] publishStorageInfo id: " + task.getId() + " ids: " + relationIds);
        if (this.isSpecialTask(task)) {
            this.relationDao.updateClassPublish(relationIds, 2);
        } else {
            this.relationDao.updatePublishState(relationIds, 2);
        }
    }

    public static PublishBridgeManager getInstance() {
        return SingletonHolder.instance;
    }
    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that creation happen once.
     */
    private static class SingletonHolder {
        static final PublishBridgeManager instance = new PublishBridgeManager();
    }

    private void reconnectLater() {
        // unbindWhenIdle calls countActive on the publish DAO, so it runs on a worker thread
        // rather than the caller's.
        ThreadManager.getInstance().execute(this::unbindWhenIdle);
    }

    private void unbindListenerNow() {
        if (this.bridge != null) {
            try {
                // The listener is unregistered before unbinding, while the proxy can still be
                // reached.
                this.bridge.unregisterListener(daoListener);
            } catch (RemoteException e) {
                Logger2.error("PublishBridgeManager", e.getMessage(), e);
            }
        }
        try {
            // 解除绑定
            AppProperties.getInstance().getContext().getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
            Logger2.error("PublishBridgeManager", e.getMessage(), e);
        }
        this.bridge = null;
        Logger2.info("PublishBridgeManager", "unbindListener");
    }

    /**
     * The set is cleared first because uploadAndPublish reuses one set for every task. Types 0, 1
     * and 3 fill it, while type 12 and all other types leave it empty. Only type 12 can return
     * true.
     */
    private boolean updateRelationIds(Set<Long> relationIds, PublishTask task) {
        Logger2.info("PublishBridgeManager", "[updateRelationIdsAndGetAlbumUsage] ids: " + relationIds + " publishStorageInfo id: " + task.getId());
        relationIds.clear();
        boolean result = false;
        if (task.getType() == 0 || task.getType() == 1 || task.getType() == 3) {
            collectRelationIds(relationIds, task);
        } else if (task.getType() == 12 && hasAlbumUsage(task)) {
            result = true;
        }
        return result;
    }

    /**
     * Parses albumInfo JSON into PublishListAlbumItem and gathers relation ids for each resource
     * md5 under the first class id only. Any ids found are marked auto-filled and the result is
     * true. Empty albumInfo, no class ids or malformed JSON all give false, because fromJson
     * throws before any id is added.
     */
    private boolean hasAlbumUsage(PublishTask task) {
        boolean result = false;
        Set<Long> relationIds = new HashSet<>();
        if (TextUtils.isEmpty(task.getAlbumInfo()) || CollectionUtils.isEmpty(task.getClassIds())) {
            // ignore
        } else {
            try {
                Gson gson = GsonUtils.getGson();
                String albumInfo = task.getAlbumInfo();
                PublishListAlbumItem albumItem = gson.fromJson(albumInfo, PublishListAlbumItem.class);
                if (albumItem != null && !CollectionUtils.isEmpty(albumItem.getList())) {
                    for (PublishAlbumItem item : albumItem.getList()) {
                        if (!CollectionUtils.isEmpty(item.getResourceList())) {
                            for (PublishResource resourceInfo : item.getResourceList()) {
                                relationIds.addAll(this.photoDao.getRelationIdsByMd5(resourceInfo.getMd5(), task.getClassIds().get(0)));
                            }
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
                Logger2.error("PublishBridgeManager", "JsonSyntaxException", e);
            }
            if (!CollectionUtils.isEmpty(relationIds)) {
                this.relationDao.markAutoFilled(relationIds);
                result = true;
            }
        }
        return result;
    }
    /**
     * Same lookup as the inline loop in addTaskAndUpload. Each resource's md5 is paired with each
     * of its group ids, with 0 passed as the state argument, and the set deduplicates ids shared
     * by several groups.
     */
    private void collectRelationIds(Set<Long> relationIds, PublishTask task) {
        boolean special = this.isSpecialTask(task);
        for (PublishResource res : task.getResources()) {
            String md5 = res.getMd5();
            for (int groupId : res.getGroupId()) {
                relationIds.addAll(special ? this.relationDao.getIdsByMd5GroupClassPublish(md5, groupId, 0) : this.relationDao.getIdsByMd5GroupIsPublish(md5, groupId, 0));
            }
        }
    }

    private void bindService() {
        Logger2.info("PublishBridgeManager", "[bindService]");
        // Passing false checks the network without resetting running tasks.
        if (!this.checkNetworkAndStart(false)) {
            return;
        }
        ThreadManager.getInstance().execute(this::bindServiceIfUnstarted);
    }

    /**
     * Returns true and rebinds when active tasks remain, and returns false otherwise without
     * unbinding anything itself.
     */
    private boolean unbindIfNoListeners() {
        if (this.resourceDao.countActive() != 0) {
            Logger2.info("PublishBridgeManager", "unbindListener but count > 0, return");
            bindService();
            return true;
        }
        return false;
    }

    private void startUploadService() {
        // Already bound, so this calls cancel(), which in PublishService restarts the upload, and
        // does not bind again.
        if (this.bridge != null) {
            try {
                this.bridge.cancel();
            } catch (RemoteException e) {
                Logger2.error("PublishBridgeManager", e.getMessage(), e);
            }
            return;
        }
        Context context = AppProperties.getInstance().getContext().getApplicationContext();
        Intent intent = new Intent(context, PublishService.class);
        // The application context keeps the binding from being tied to an activity.
        // BIND_AUTO_CREATE creates the service, whose onCreate starts the upload.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns true only when the network is available, account and meta store exist, and either
     * cellular is allowed or wifi is connected. On a network failure it flags needRestart on a
     * worker thread, flushes the bridge and unbinds. A missing account returns false without
     * unbinding.
     */
    private boolean checkNetworkAndStart(boolean needStartService) {
        Logger2.info("PublishBridgeManager", "[checkTaskWhenNetworkChanged] autoStartService: " + needStartService);
        if (!NetworkUtils.isNetWorkAvailable()) {
            Logger2.info("PublishBridgeManager", "[checkTaskWhenNetworkChanged] isNetworkAvailable is false");
            ThreadManager.getInstance().execute(this::markPendingOnNetworkLost);
            if (this.bridge != null) {
                try {
                    // flush() makes the service kill its own process.
                    this.bridge.flush();
                } catch (RemoteException e) {
                    Logger2.error("PublishBridgeManager", e.getMessage(), e);
                }
            }
            unbindListenerNow();
            return false;
        }
        AccountStorage storage = DataCenter.getAccountStorage();
        if (storage == null || storage.getMetaStore() == null) {
            Logger2.info("PublishBridgeManager", "[checkTaskWhenNetworkChanged] user config is null");
            return false;
        }
        if (!storage.getMetaStore().isMobileNetworkAllowed() && !NetworkUtils.isWifiConnected()) {
            Logger2.info("PublishBridgeManager", "[checkTaskWhenNetworkChanged] not use cellularnetwork and wifi not connected");
            ThreadManager.getInstance().execute(this::markPendingOnWifiLost);
            if (this.bridge != null) {
                try {
                    this.bridge.flush();
                } catch (RemoteException e) {
                    Logger2.error("PublishBridgeManager", e.getMessage(), e);
                }
            }
            unbindListenerNow();
            return false;
        }
        if (needStartService) {
            // Only network events and init pass true, so they are the only callers that reset
            // running tasks.
            ThreadManager.getInstance().execute(this::resetUnstartTasks);
        }
        return true;
    }

    /**
     * Every task starts at state 0 and progress 0 with the current time before it is inserted.
     */
    private void initTask(PublishTask task) {
        task.setState(0);
        task.setCreateTime(System.currentTimeMillis());
        task.setProgress(0);
    }

    private void insertTask(PublishTask task) {
        this.resourceDao.insert(task);
        Logger2.info("PublishBridgeManager", "Task Insert Success: " + task);
    }

    /**
     * Only type 1 tasks with a non-empty class id go through the class-publish relation queries.
     */
    private boolean isSpecialTask(PublishTask task) {
        return task.getType() == 1 && !TextUtils.isEmpty(task.getClassId());
    }

    private void bindServiceIfUnstarted() {
        // Runs on a worker thread. With no pending task nothing is bound.
        if (this.resourceDao.hasPending()) {
            Logger2.info("PublishBridgeManager", "[bindService] hasUnStartTask");
            ThreadManager.getInstance().runOnMainThread(this::uploadNow);
        }
    }

    /**
     * Identical to markPendingOnWifiLost, and the two differ only in which network check fails.
     */
    private void markPendingOnNetworkLost() {
        if (this.resourceDao.countActive() != 0) {
            this.needRestart.set(true);
        }
    }

    private void markPendingOnWifiLost() {
        if (this.resourceDao.countActive() != 0) {
            this.needRestart.set(true);
        }
    }

    //region interface
    public void reconnect() {
        reconnectLater();
    }

    /**
     * getAccountStorage is dereferenced without a null check, so this has to run once an account
     * is loaded.
     */
    public void init() {
        this.resourceDao = DataCenter.getAccountStorage().getPublishDao();
        checkNetworkAndStart(true);
    }

    public void bindServiceFromOutside() {
        bindService();
    }

    /**
     * Forwarded to the service only while bound, and dropped otherwise.
     */
    public void setDelay(long ms) {
        if (bridge != null) {
            try {
                bridge.setDelay(ms);
            } catch (RemoteException e) {
                Logger2.error("PublishBridgeManager", e.getMessage(), e);
            }
        }
    }

    /**
     * The service stores the mode through GroupConfigDao.setPublishMode.
     */
    public void setPublishMode(int mode) {
        if (bridge != null) {
            try {
                bridge.setPriority(mode);
            } catch (RemoteException e) {
                Logger2.error("PublishBridgeManager", e.getMessage(), e);
            }
        }
    }

    public void addTaskAndUpload(PublishTask task) {
        this.initTask(task);
        // Relation rows are marked publishing before the task row is inserted. Other types skip
        // relation updates.
        if (task.getType() == 0 || task.getType() == 1 || task.getType() == 3) {
            Set<Long> relationIds = new HashSet<>();
            for (PublishResource res : task.getResources()) {
                String md5 = res.getMd5();
                for (int id : res.getGroupId()) {
                    relationIds.addAll(this.isSpecialTask(task) ? this.relationDao.getIdsByMd5GroupClassPublish(md5, id, 0) : this.relationDao.getIdsByMd5GroupIsPublish(md5, id, 0));
                }
            }
            updateGroupRelationPublishing(task, relationIds);
        }
        this.insertTask(task);
        bindService();
    }

    /**
     * Batch version of addTaskAndUpload that reuses one relation-id set. Album usage is OR-ed
     * across tasks, the last non-empty class id is saved once, and bindService runs once after all
     * inserts.
     */
    public void uploadAndPublish(Collection<PublishTask> collection) {
        Logger2.info("PublishBridgeManager", "uploadAndPublish " + collection);
        long now = System.currentTimeMillis();
        boolean hasAlbumUsage = false;
        String classIdOfLastSavedAlbum = null;
        Set<Long> relationIds = new HashSet<>();
        for (PublishTask task : collection) {
            this.initTask(task);
            boolean newHasAlbumUsage = updateRelationIds(relationIds, task);
            if (newHasAlbumUsage) {
                hasAlbumUsage = true;
            }
            updateGroupRelationPublishing(task, relationIds);
            this.insertTask(task);
            classIdOfLastSavedAlbum = pickClassId(classIdOfLastSavedAlbum, task);
        }
        saveClassIdOfLastSavedAlbum(classIdOfLastSavedAlbum);
        postAlbumUsageEvent(hasAlbumUsage);
        Logger2.info("PublishBridgeManager", "Insert All task finish, size: " + collection.size() + " cost: " + (System.currentTimeMillis() - now));
        bindService();
    }
    //endregion

    @Subscribe
    public void onNetworkChange(NetworkStatusEvent event) {
        // Each connectivity change re-checks the network and, if it passes, resets running tasks
        // to restart them.
        checkNetworkAndStart(true);
    }

}
