/*
 * Exercises photo transfer both through the activity and directly through its shared view model.
 * setUp signs a test account into TestBackend before any storage is written. Helpers then insert
 * entities and relations for a class with one child, write albums as a face relation plus a type 0
 * group member, and write photos as a small cache file with its PhotoInfo row. One test opens the
 * screen, waits for its photo list, links the photo to the child and expects a relation in the
 * child's group, while the other unlinks a photo without any screen. Both poll the main looper,
 * because their results appear only after queued work runs.
 */
package com.soldelix.bizteacher.ui.unrecognized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew.PhotoTransferActivity;
import com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew.PhotoTransferViewModel;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.uibase.mvx.data.UiState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.local.AccountInfo;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.resource.StringIds;
import app.util.AppProperties;
import app.util.AppUtils;

/**
 * Photo transfer (the gallery's "move to a person" action): photos chosen in the gallery open
 * PhotoTransferActivity, and linking them to a child puts them into that child's album.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTransferActivityTest {

    private Context context;

    @Before
    public void setUp() {
        // The later DataCenter.getAccountStorage() calls rely on this sign-in, so it happens
        // before any test body runs.
        TestBackend.get();
        context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("t-transfer");
        TestBackend.signIn(account);
    }

    @After
    public void tearDown() {
        PhotoTransferViewModel.Companion.clearInstance();
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void chosenPhotosShowAndMoveIntoTheChildsAlbum() throws Exception {
        // c1 is created with type 4 and k1 with type 1. The relations then link the signed-in uid
        // to c1 with type 2 and c1 to k1 with type 3, and c1 becomes the current entity.
        entity("c1", 4, "大一班");
        entity("k1", 1, "小明");
        DataCenter.getAccountStorage().getEntityStore().insertRelation("t-transfer", 2, "c1");
        DataCenter.getAccountStorage().getEntityStore().insertRelation("c1", 3, "k1");
        DataCenter.getAccountStorage().setCurrentEntityId("c1");
        // Group 1001 is the child's album, seeded with a different photo so the chosen one is not
        // already in it.
        album(1001, "k1", photo("m1"));
        PhotoFeatureItem chosen = new PhotoFeatureItem();
        chosen.setPhotoInfo(photo("m2"));
        // The single chosen photo is passed as both list arguments of newIntent.
        List<PhotoFeatureItem> items = new ArrayList<>(Collections.singletonList(chosen));

        Intent intent = PhotoTransferActivity.Companion.newIntent(context, 2, items, items);
        PhotoTransferActivity screen = Robolectric.buildActivity(PhotoTransferActivity.class, intent).setup().get();
        PhotoTransferViewModel model = PhotoTransferViewModel.Companion.getInstance();
        // Polls up to 500 times, which is at least 10 s of 20 ms sleeps, until the view model
        // publishes the photo list.
        for (int i = 0; i < 500 && model.getPhotoLiveData().getValue() == null; i++) {
            idle();
        }
        UiState<List<PhotoFeatureItem>> shown = model.getPhotoLiveData().getValue();
        assertNotNull("no photo list shown", shown);
        assertEquals(1, shown.getData().size());
        // Only the chosen photo is shown, not the one already in the album.
        assertEquals("m2", shown.getData().get(0).getPhotoInfo().getMd5());

        BatchNameItem child = new BatchNameItem();
        child.setChildId("k1");
        child.setNickName("小明");
        // Linking is driven on the view model directly rather than by tapping a name row.
        model.addChildIdsAndSync(items, Collections.singletonList(child));
        // The relation between md5 m2 and group 1001 appears only after queued work finishes, so
        // it is read again on each poll.
        List<GroupRelationInfo> moved = GroupDataManager.getInstance().getTaskHelper().getByMd5AndGroup("m2", 1001);
        for (int i = 0; i < 500 && moved.isEmpty(); i++) {
            idle();
            moved = GroupDataManager.getInstance().getTaskHelper().getByMd5AndGroup("m2", 1001);
        }
        assertFalse("photo not in the child's album", moved.isEmpty());
        // The link is also recorded on both in-memory objects: the photo's child ids, and the
        // child's photo urls, which hold the thumb path.
        assertTrue(chosen.getChildIds().contains("k1"));
        assertTrue(child.getPhotoUrls().contains(chosen.getPhotoInfo().getThumbPath()));

        // the toolbar's done button (type 2) closes the screen
        TeacherFixture.toolbarButton(screen, AppUtils.getString2(StringIds.photo_transfer_right_text)).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unlinkingAPhotoTakesItOutOfTheChildsAlbum() throws Exception {
        PhotoInfo info = photo("m3");
        album(1002, "k2", info);
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(info);
        // The item starts already linked to k2, matching the album seeded above, so there is a
        // link to remove.
        item.addChildId("k2", -1);
        BatchNameItem child = new BatchNameItem();
        child.setChildId("k2");

        // No activity is built here, and getInstance supplies the view model on its own.
        PhotoTransferViewModel.Companion.getInstance().removeFromBatch(
                Collections.singletonList(item), Collections.singletonList(child));
        List<GroupRelationInfo> left = GroupDataManager.getInstance().getTaskHelper().getByMd5AndGroup("m3", 1002);
        // Polls until the md5 m3 relation in group 1002 is gone, reading it again each round.
        for (int i = 0; i < 500 && !left.isEmpty(); i++) {
            idle();
            left = GroupDataManager.getInstance().getTaskHelper().getByMd5AndGroup("m3", 1002);
        }
        assertTrue("photo still in the album", left.isEmpty());
        // The in-memory item must also lose the child id.
        assertFalse(item.getChildIds().contains("k2"));
    }

    private void entity(String uid, int type, String name) {
        EntityInfo info = new EntityInfo(uid);
        info.setType(type);
        info.setNickname(name);
        info.setUpdateTime(System.currentTimeMillis());
        // The entity gets the current time as its update time and goes in through replaceEntities
        // as a one-element list.
        DataCenter.getAccountStorage().getEntityDao().replaceEntities(Collections.singletonList(info));
    }

    /**
     * Writes a three-byte file named after the md5 into the cache dir so the PhotoInfo has a real
     * path, then stores the row with state 0 and the current time.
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
        info.setCreateTime(System.currentTimeMillis());
        StorageManager.getInstance().getPhotoDao().insert(info);
        return info;
    }

    /** A child's album (type 0 group) holding one photo. */
    private void album(int groupId, String userId, PhotoInfo photo) throws Exception {
        // The face relation puts the photo into the group, and the type 0 member row carrying the
        // user id is what marks the group as that child's album.
        GroupRelationInfo face = new GroupRelationInfo();
        face.setMd5(photo.getMd5());
        face.setGroupId(groupId);
        face.setCreateTime(System.currentTimeMillis());
        GroupDataManager.getInstance().getTaskHelper().insert(face);
        GroupMember member = new GroupMember();
        member.setGroupId(groupId);
        member.setType(0);
        member.setState(0);
        member.setUserId(userId);
        // The member is always filed under class c1, the class the first test creates.
        member.setClassId("c1");
        member.setCreateTime(System.currentTimeMillis());
        GroupDataManager.getInstance().getFeatureHelper().insert(member);
    }

    /**
     * Runs all queued main-looper work, then sleeps 20 ms before the caller checks again, so a
     * caller's 500 rounds wait at least 10 s.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
