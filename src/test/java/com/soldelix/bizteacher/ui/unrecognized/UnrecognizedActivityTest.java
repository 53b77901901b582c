/*
 * Tests the group-error path of UnrecognizedActivity against storage seeded by one helper. album
 * writes a small photo file, its PhotoInfo row, a face relation into a group and a type 0 group
 * member, and it sets a user and class only when a user id is given. The test opens group 1003,
 * which has no user, and waits for its single photo to show. It then asks the activity's presenter
 * to assign that photo to child k1 in class c1 and polls until the photo has a relation in k1's
 * group 1001.
 */
package com.soldelix.bizteacher.ui.unrecognized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.data.local.AccountInfo;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.util.AppProperties;

/**
 * The group-error entry: a face group's photos open in UnrecognizedActivity, and assigning them to a
 * child moves them from that group into the child's album.
 */
@RunWith(RobolectricTestRunner.class)
public class UnrecognizedActivityTest {

    private Context context;

    @Before
    public void setUp() {
        // Signing in first gives the helpers below an account storage to write into.
        TestBackend.get();
        context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("t-unrec");
        TestBackend.signIn(account);
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void groupPhotosShowAndMoveToTheChosenChild() throws Exception {
        // Group 1001 belongs to child k1 and is the target, while group 1003 has no user and is
        // the one opened.
        album(1001, "k1", "m1");
        album(1003, null, "m4");

        // TYPE_GROUP_ERROR with group 1003 lists that group's photos.
        UnrecognizedActivity activity = Robolectric.buildActivity(UnrecognizedActivity.class,
                UnrecognizedActivity.newIntent(context, 1003, UnrecognizedActivity.TYPE_GROUP_ERROR)).setup().get();
        RecyclerView photos = activity.findViewById(R.id.rv_photo);
        // The photo adapter fills after setup, so the looper is run up to 500 times until it has
        // rows.
        for (int i = 0; i < 500 && photos.getAdapter().getItemCount() == 0; i++) {
            idle();
        }
        assertEquals(1, photos.getAdapter().getItemCount());

        BatchNameItem child = new BatchNameItem();
        child.setChildId("k1");
        PhotoFeatureItem photo = new PhotoFeatureItem();
        // The PhotoInfo is read back from the photo DAO by md5 rather than rebuilt, so the item
        // carries the stored row.
        photo.setPhotoInfo(StorageManager.getInstance().getPhotoDao().findByMd5("m4"));
        // The presenter is called directly with child k1, class c1 and an empty last argument,
        // instead of making the pick through the UI.
        activity.presenter.assignPhotosToPerson(java.util.Collections.singletonList(photo), child, "c1", "");
        // Success is judged only by a new relation of m4 in group 1001, and whether the photo also
        // leaves group 1003 is not checked.
        List<GroupRelationInfo> moved = GroupDataManager.getInstance().getTaskHelper().getByMd5AndGroup("m4", 1001);
        for (int i = 0; i < 500 && moved.isEmpty(); i++) {
            idle();
            moved = GroupDataManager.getInstance().getTaskHelper().getByMd5AndGroup("m4", 1001);
        }
        assertFalse("photo not in the child's album", moved.isEmpty());
    }

    /** A type 0 group holding one photo, named after userId when given. */
    private void album(int groupId, String userId, String md5) throws Exception {
        // A three-byte file gives the PhotoInfo a real path in the cache dir.
        File file = new File(context.getCacheDir(), md5 + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        PhotoInfo info = new PhotoInfo();
        info.setMd5(md5);
        info.setPath(file.getAbsolutePath());
        info.setState(0);
        info.setCreateTime(System.currentTimeMillis());
        StorageManager.getInstance().getPhotoDao().insert(info);
        GroupRelationInfo face = new GroupRelationInfo();
        face.setMd5(md5);
        face.setGroupId(groupId);
        face.setCreateTime(System.currentTimeMillis());
        GroupDataManager.getInstance().getTaskHelper().insert(face);
        GroupMember member = new GroupMember();
        member.setGroupId(groupId);
        member.setType(0);
        member.setState(0);
        // Without a user id the member has neither a user nor a class, which is what leaves group
        // 1003 unassigned here.
        if (userId != null) {
            member.setUserId(userId);
            member.setClassId("c1");
        }
        member.setCreateTime(System.currentTimeMillis());
        GroupDataManager.getInstance().getFeatureHelper().insert(member);
    }

    /**
     * Drains the main looper and then pauses 20 ms, so a 500-round poll waits at least 10 s in
     * sleeps before it gives up.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
