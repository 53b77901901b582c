package com.soldelix.bizgroup.ui.select;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.GroupDatabaseHelper;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.memory.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.data.local.AccountInfo;
import app.service.image.ImageLoader;
import app.util.AppProperties;
import app.service.ServiceManager;
import com.soldelix.libimage.GlideImageLoader;

import com.soldelix.tonot.common.core.DataCenter;

/** Picking photos of one group: the grid lists the group's photos under one header per day. */
@RunWith(RobolectricTestRunner.class)
public class SelectGroupPhotoActivityTest {
    private static final long DAY1 = 1700000000000L;
    private static final long DAY2 = DAY1 + 2 * 24 * 3600 * 1000L;
    private GroupDatabaseHelper helper;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
        // A signed-in teacher, as the screen is reached from the program's start.
        DataCenter.getInstance().init(app);
        AccountInfo account = new AccountInfo();
        account.setUid("teacher-1");
        account.setToken("t-1");
        DataCenter.getInstance().setAccount(account);
        // The image loader the program's start registers.
        ServiceManager.getInstance().register(ImageLoader.class, GlideImageLoader.class);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        helper = new GroupDatabaseHelper(app, "group_select_test.db", null, 1);
        StorageManager.getInstance().init(helper);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        helper.close();
    }

    private void photoInGroup(String md5, long time, int groupId) {
        PhotoInfo photo = new PhotoInfo();
        photo.setMd5(md5);
        photo.setPath("/sdcard/DCIM/" + md5 + ".jpg");
        photo.setTime(time);
        photo.setType(0);
        StorageManager.getInstance().getPhotoDao().saveOrUpdate(photo);
        GroupRelationInfo face = new GroupRelationInfo();
        face.setMd5(md5);
        face.setGroupId(groupId);
        StorageManager.getInstance().getMemberDao().insert(face);
    }

    @Test
    public void groupPhotosAreShownUnderOneHeaderPerDay() {
        photoInGroup("a", DAY1, 7);
        photoInGroup("b", DAY1 + 60_000, 7);
        photoInGroup("c", DAY2, 7);
        photoInGroup("other", DAY2, 8);

        Intent intent = SelectGroupPhotoActivity.newIntent(RuntimeEnvironment.getApplication(), 7, new ArrayList<>());
        SelectGroupPhotoActivity activity = Robolectric.buildActivity(SelectGroupPhotoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = activity.findViewById(R.id.rv_photos);
        // Two day headers and the three photos of group 7.
        assertEquals(5, grid.getAdapter().getItemCount());
    }
}
