/*
 * Deletes photos from HandlePhotoActivity after the camera. setUp signs an account in through
 * TestBackend, and each photo is a three-byte cache file with a row in the photo DAO. One of the
 * two photos is also a resource of a PublishTask in the account's publish DAO. Both start
 * selected; delete and the dialog's positive button remove the free photo's file and row, while
 * the queued photo's file and row remain, and both leave the presenter's lists.
 */
package com.soldelix.bizteacher.ui.publish.handle;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.data.local.AccountInfo;
import app.resource.IdRes;
import app.util.AppProperties;

/**
 * After the camera: the teacher selects the session's photos and deletes them; a photo still
 * waiting in the publish queue keeps its file and row.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlePhotoActivityTest {
    /**
     * The application context, set in setUp and used for cache files and the activity's intent.
     */
    private Context context;

    @Before
    public void setUp() {
        TestBackend.get();
        context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("t-handle");
        // A signed-in account is needed for DataCenter.getAccountStorage, whose publish DAO holds
        // the task.
        TestBackend.signIn(account);
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * The md5 serves as both the file name and the row's key; state 0 and the current time are
     * stored with it.
     */
    private PhotoInfo photo(String md5) throws Exception {
        File file = new File(context.getCacheDir(), md5 + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        PhotoInfo info = new PhotoInfo();
        info.setMd5(md5);
        info.setPath(file.getAbsolutePath());
        info.setState(0);
        info.setTime(System.currentTimeMillis());
        StorageManager.getInstance().getPhotoDao().insert(info);
        return info;
    }

    @Test
    public void deletingTheSelectionSparesAPhotoThatIsBeingPublished() throws Exception {
        PhotoInfo free = photo("h1");
        PhotoInfo queued = photo("h2");
        // The resource has the same path and md5 as the queued photo, which links that photo to
        // the task.
        PublishResource resource = new PublishResource();
        resource.setPath(queued.getPath());
        resource.setMd5(queued.getMd5());
        PublishTask task = new PublishTask();
        // A type 3 task whose only resource is the queued photo.
        task.setType(3);
        task.setCreateTime(System.currentTimeMillis());
        task.setResources(new ArrayList<>(Collections.singletonList(resource)));
        DataCenter.getAccountStorage().getPublishDao().insert(task);

        HandlePhotoActivity activity = Robolectric.buildActivity(HandlePhotoActivity.class,
                HandlePhotoActivity.Companion.createIntentWithPhotos(context, Arrays.asList(free, queued)))
                .setup().get();
        // The presenter field is read directly so its photo lists can be checked.
        HandlePhotoPresenter presenter = activity.presenter;
        // Photos handed over from the camera start out selected.
        await(() -> presenter.getSelectedPhotos().size() == 2);
        assertEquals(2, presenter.getSelectedPhotos().size());

        activity.findViewById(IdRes.tv_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        // The confirmation uses its own layout, so the positive view is found by id and clicked.
        confirm.findViewById(R.id.tvPositive).performClick();
        // Deletion finishes after the click, so the files and rows are checked only once the
        // presenter's list is empty.
        await(() -> presenter.getPhotos().isEmpty());

        // The free photo loses both its file and its row.
        assertFalse(new File(free.getPath()).exists());
        assertNull(StorageManager.getInstance().getPhotoDao().findByMd5("h1"));
        // The queued photo keeps both its file and its row.
        assertTrue(new File(queued.getPath()).exists());
        assertNotNull(StorageManager.getInstance().getPhotoDao().findByMd5("h2"));
        // The whole selection leaves the list, the spared photo too; the teacher is told some failed.
        assertTrue(presenter.getPhotos().isEmpty());
        assertTrue(presenter.getSelectedPhotos().isEmpty());
    }
}
