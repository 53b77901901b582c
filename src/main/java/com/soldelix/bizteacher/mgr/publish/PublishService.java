/*
 * Hosts the upload inside a bound Service. onCreate loads the photo, relation and publish DAOs,
 * creates the notification channel on O and later, starts PublishManager, and enters the
 * foreground through handler message 1. DAO change events are relayed to every registered
 * DaoListener under one lock, keyed 0 for photos, 1 for relations and 2 for publish tasks. When
 * PublishManager reports all tasks published, the foreground notification is dropped and
 * onSyncComplete is broadcast so the client can decide whether to rebind. onDestroy detaches from
 * PublishManager and kills the process.
 */
package com.soldelix.bizteacher.mgr.publish;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.soldelix.bizgroup.DaoListener;
import com.soldelix.bizgroup.IPublishBridge;
import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.GroupRelationDao;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizgroup.publish.PublishManager;
import com.soldelix.bizteacher.mgr.publish.effectupload.EffectImageUploadHelper;
import com.soldelix.bizteacher.mgr.publish.effectupload.EffectVideoUploadHelper;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.ProcessUtils;
import com.winom.olog.Logger2;

import app.model2.SelectionHolder;
import app.data.base.BaseDao;
import app.util.AppUtils;
import app.fentevia.GroupDataManager;
import app.kit.res.IconRes;
import app.kit.res.StringRes;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PublishService extends Service implements PublishManager.PublishListener {
    /**
     * Kept as fields so the same listener instance is registered for events 0, 1 and 2 on each
     * DAO.
     */
    private BaseDao.ChangeListener<String, PhotoInfo> photoCallback = this::onPhotoEvent;
    private BaseDao.ChangeListener<Long, GroupRelationInfo> groupCallback = this::onRelationEvent;
    private BaseDao.ChangeListener<Long, PublishTask> resourceCallback = this::onResourceEvent;
    private PhotoDao albumDao;
    private GroupRelationDao relationDao;
    private PublishDao resourceDao;
    private PublishManager uploadManager;
    /**
     * Serialises broadcasts, since RemoteCallbackList throws IllegalStateException if
     * beginBroadcast is called again before finishBroadcast.
     */
    private final Object lock = new Object();
    private RemoteCallbackList<DaoListener> listeners = new RemoteCallbackList<>();
    private Binder binder = new IPublishBridge.IPublishBridgeStub() {
        @Override
        public void setPriority(int mode) throws RemoteException {
            GroupConfigDao cfgDao = GroupDataManager.getInstance().getConfigDao();
            if (cfgDao != null) {
                cfgDao.setPublishMode(mode);
            }
        }

        @Override
        public void cancel() throws RemoteException {
            // Restarts the upload only if the manager already exists, and does nothing before it
            // has been created.
            if (uploadManager != null) {
                Logger2.info("PublishService", "startUpload");
                startUpload();
            }
        }

        @Override
        public void registerListener(DaoListener listener) throws RemoteException {
            listeners.register(listener);
        }

        @Override
        public void unregisterListener(DaoListener listener) throws RemoteException {
            listeners.unregister(listener);
        }

        @Override
        public void setDelay(long delay) throws RemoteException {
            if (uploadManager != null) {
                // The delay value is passed to addDeletedTask.
                uploadManager.addDeletedTask(delay);
            }
        }

        @Override
        public void flush() throws RemoteException {
            // Ends the service's own process, which the client observes as the binder dying.
            ProcessUtils.killCurrentProcess();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger2.info("PublishService", "handleMessage: " + msg);
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    startForeground(3, buildNotification());
                    break;
                case 2:
                    stopForeground(true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onAllTasksPublished() {
        // Foreground is stopped first, then the onSyncComplete broadcast is posted to the handler
        // thread.
        cancelForegroundDelayed();
        handler.post(this::notifyDataChanged);
    }

    private void cancelForegroundDelayed() {
        // Clearing the queue first keeps a pending message 1 from re-entering the foreground after
        // this message 2.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(2);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private Notification buildNotification() {
        // Channel id "3" matches the channel created in onCreate, which has sound, vibration and
        // lights turned off.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "3");
        builder.setSound((android.net.Uri) null);
        builder.setVibrate(null);
        builder.setOngoing(true);
        builder.setSmallIcon(IconRes.ic_notification);
        builder.setColor(Color.parseColor("#00CAC4"));
        builder.setChannelId("3");
        builder.setContentTitle(AppUtils.getString2(StringRes.publish_notification_title));
        builder.setContentText(AppUtils.getString2(StringRes.publish_notification_content));
        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.debug("PublishService", "onCreate() called");
        initDaos();
        // Notification channels exist only on O and later, and startForeground there needs the
        // channel to exist.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(String.valueOf(3), AppUtils.getString2(StringRes.publish_notification_title), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setBypassDnd(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            NotificationManagerCompat.from(this).createNotificationChannel(channel);
        }
        // Uploading starts only if initDaos found the publish DAO.
        startUploadIfNeeded();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.debug("PublishService", "onDestroy() called");
        // Detaches from the PublishManager singleton so it no longer calls back into this service,
        // then ends the process after clearing notifications and handler messages.
        stopForeground(true);
        if (this.uploadManager != null) {
            this.uploadManager.setListener(null);
        }
        EventBus.getDefault().unregister(this);
        NotificationManagerCompat.from(this).cancelAll();
        handler.removeCallbacksAndMessages(null);
        ProcessUtils.killCurrentProcess();
    }

    private void initDaos() {
        // Each DAO is fetched only while still null, and a listener is attached only when the
        // lookup succeeds, so repeated calls do not add duplicates.
        if (albumDao == null) {
            this.albumDao = StorageManager.getInstance().getPhotoDao();
            if (albumDao != null) {
                this.albumDao.addChangeListener(0, photoCallback);
                this.albumDao.addChangeListener(2, photoCallback);
                this.albumDao.addChangeListener(1, photoCallback);
            }
        }
        if (relationDao == null) {
            this.relationDao = StorageManager.getInstance().getMemberDao();
            if (relationDao != null) {
                this.relationDao.addChangeListener(0, groupCallback);
                this.relationDao.addChangeListener(2, groupCallback);
                this.relationDao.addChangeListener(1, groupCallback);
            }
        }
        if (resourceDao == null) {
            AccountStorage storage = DataCenter.getAccountStorage();
            if (storage != null) {
                this.resourceDao = storage.getPublishDao();
                if (resourceDao != null) {
                    this.resourceDao.addChangeListener(0, resourceCallback);
                    this.resourceDao.addChangeListener(2, resourceCallback);
                    this.resourceDao.addChangeListener(1, resourceCallback);
                }
            }
        }
    }

    private void initUploadManager() {
        // Registers the effect helpers for type 5 (video) and type 4 (image) in PublishManager's
        // handler map.
        this.uploadManager = PublishManager.getInstance();
        this.uploadManager.setListener(this);
        this.uploadManager.getTypeHandlers().put(5, new EffectVideoUploadHelper());
        this.uploadManager.getTypeHandlers().put(4, new EffectImageUploadHelper());
    }

    @Subscribe
    public void onOffline(SelectionHolder event) {
        Logger2.warn("PublishService", "Receive Offline event");
        // Each registered client gets onClear. A failure on one listener is logged and does not
        // stop the others.
        synchronized (lock) {
            int count = listeners.beginBroadcast();
            for (int i = 0; i < count; i++) {
                DaoListener broadcastItem = listeners.getBroadcastItem(i);
                if (broadcastItem != null) {
                    try {
                        broadcastItem.onClear();
                    } catch (RemoteException e) {
                        Logger2.error("PublishService", e.getMessage(), e);
                    }
                }
            }
            listeners.finishBroadcast();
        }
    }

    private void onPhotoEvent(int event, String id, int year) {
        // Photo events carry a String id and go out through onItemUpdated with key 0.
        broadcastPhotoEvent(0, event, id, year);
    }

    private void onRelationEvent(int event, Long id, int classId) {
        broadcastRelationEvent(1, event, id, classId);
    }

    private void onResourceEvent(int event, Long id, int classId) {
        // Publish-task events share the onItemInserted path with relation events and are told
        // apart only by key 2.
        broadcastRelationEvent(2, event, id, classId);
    }

    private void notifyDataChanged() {
        broadcastDataChanged();
    }

    private void broadcastDataChanged() {
        synchronized (lock) {
            int count = listeners.beginBroadcast();
            for (int i = 0; i < count; i++) {
                DaoListener broadcastItem = listeners.getBroadcastItem(i);
                if (broadcastItem != null) {
                    try {
                        broadcastItem.onSyncComplete();
                    } catch (RemoteException e) {
                        Logger2.error("PublishService", e.getMessage(), e);
                    }
                }
            }
            listeners.finishBroadcast();
        }
    }

    private void broadcastRelationEvent(int key, int event, long id, int classId) {
        synchronized (lock) {
            int count = listeners.beginBroadcast();
            for (int i = 0; i < count; i++) {
                DaoListener broadcastItem = listeners.getBroadcastItem(i);
                if (broadcastItem != null) {
                    try {
                        broadcastItem.onItemInserted(key, event, id, classId);
                    } catch (RemoteException e) {
                        Logger2.error("PublishService", e.getMessage(), e);
                    }
                }
            }
            listeners.finishBroadcast();
        }
    }

    private void broadcastPhotoEvent(int key, int event, String id, int value) {
        synchronized (lock) {
            int count = listeners.beginBroadcast();
            for (int i = 0; i < count; i++) {
                DaoListener broadcastItem = listeners.getBroadcastItem(i);
                if (broadcastItem != null) {
                    try {
                        broadcastItem.onItemUpdated(key, event, id, value);
                    } catch (RemoteException e) {
                        Logger2.error("PublishService", e.getMessage(), e);
                    }
                }
            }
            listeners.finishBroadcast();
        }
    }

    private void startUploadIfNeeded() {
        if (this.resourceDao == null) {
            return;
        }
        startUpload();
    }

    private void startUpload() {
        // The manager is created lazily. Pending handler messages are replaced by a single
        // enter-foreground message each time the upload starts.
        if (this.uploadManager == null) {
            initUploadManager();
        }
        this.uploadManager.start();
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(1);
    }
}
