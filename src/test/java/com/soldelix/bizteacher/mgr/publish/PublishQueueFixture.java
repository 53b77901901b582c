package com.soldelix.bizteacher.mgr.publish;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.soldelix.bizgroup.storage.GroupRelationDao;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;

import app.config2.UserDatabase;
import app.data.base.BaseDao;

/**
 * The publish queue for a signed-in account: on Wi-Fi, PublishBridgeManager started, and the :publish
 * process's PublishService ready to be bound (BIND_AUTO_CREATE creates it: {@link #serve}).
 */
public final class PublishQueueFixture {
    private PublishQueueFixture() {
    }

    public static ServiceController<PublishService> start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ServiceController<PublishService> service = Robolectric.buildService(PublishService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, PublishService.class),
                service.get().onBind(new Intent(context, PublishService.class)));
        PublishBridgeManager bridge = PublishBridgeManager.getInstance();
        bridge.init();
        // Under Robolectric both processes are one, so the main side gets its own DAO objects over the
        // same databases, as the main process has: otherwise the service's DAO events come back to it
        // through the binder and re-enter its broadcast.
        PublishDao publishDao = DataCenter.getAccountStorage().getPublishDao();
        set(bridge, "resourceDao", new PublishDao((UserDatabase) publishDao.getDatabase()));
        set(bridge, "relationDao", new GroupRelationDao(StorageManager.getInstance().getMemberDao().getDatabaseHelper()));
        set(bridge, "albumDao", new PhotoDao(StorageManager.getInstance().getPhotoDao().getDatabaseHelper()));
        // The photo DAO is one for both sides too, and the bridge answers each photo event by writing the photo's
        // renewed address there (PhotoOssHelper), which the service heard as the next photo event, some 20 a second
        // for good: its photo events are not relayed (the main side hears the uploads' photo writes on that DAO).
        set(service.get(), "photoCallback", (BaseDao.ChangeListener<String, PhotoInfo>) (type, md5, flag) -> { });
        return service;
    }

    /** Waits for the bridge to bind the service (it does once tasks are stored), then creates it. */
    public static void serve(ServiceController<PublishService> service) {
        await(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        service.create();
    }

    /** Sent (2) or failed (3) in t_publish. */
    public static boolean finished(long id) {
        PublishTask stored = DataCenter.getAccountStorage().getPublishDao().queryStateById(id);
        return stored != null && (stored.getState() == 2 || stored.getState() == 3);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Waits for the screen to queue its publish, which is the only one, and returns it with its resources. */
    public static PublishTask queuedTask() {
        PublishDao dao = DataCenter.getAccountStorage().getPublishDao();
        await(() -> !dao.queryNotFinished().isEmpty());
        List<PublishTask> queued = dao.queryNotFinished();
        assertEquals(1, queued.size());
        return dao.queryById(queued.get(0).getId());
    }
}
