/*
 * Tests GroupPresenter directly, with no fragment. A Screen stub records each list passed to
 * showGroups, setUp signs a test account in through TestBackend, and each test seeds entity rows,
 * relations and face groups before calling load. load creates the presenter, starts a load and
 * pumps the main looper until a list arrives; tearDown destroys the presenter and clears the
 * account. The first test checks where named groups, unnamed groups and children without a group
 * land; the second checks that a group whose photo file is missing is removed from storage and
 * from the list.
 */
package com.soldelix.bizteacher.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.SparseBooleanArray;

import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.group.adapter.item.AvatarItem;
import com.soldelix.bizteacher.ui.group.adapter.item.AvatarListItem;
import com.soldelix.bizteacher.ui.group.adapter.item.GroupItem;
import com.soldelix.bizteacher.ui.group.adapter.item.HandleNameItem2;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.data.local.AccountInfo;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.util.AppProperties;

/**
 * The Group sub-tab of the home screen: its presenter lists the face groups stored on the device
 * (gallery.db), named children under their class and the unnamed groups in the avatar row.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupPresenterTest {

    /** Keeps the lists the presenter delivers (the presenter holds its view weakly). */
    static class Screen implements GroupView {
        /**
         * Every showGroups call appends here, so the last element is the newest list, and the
         * tests read that one.
         */
        final List<List> shown = new ArrayList<>();

        /**
         * The remaining callbacks do nothing, because these tests read only the shown lists.
         */
        @Override public void showLoading() { }
        @Override public void hideLoading() { }
        @Override public void onDataReset() { }
        @Override public void onProgressChanged(int loadedPhoto, int requestPhoto) { }
        @Override public void onSelectionChanged(long groupId, int selected, int ignoredCount) { }
        @Override public void onSelectionRestored(long groupId, int selected, int ignored, int position,
                SparseBooleanArray selectedMap, int ignoredCount, Set<Integer> ignoredIds) { }
        @Override public boolean isAllSelected() { return false; }
        @Override public void showGroups(List groupList) { shown.add(groupList); }
        @Override public void onSelectionCleared() { }
        @Override public void onGroupSkipped() { }
    }

    private Context context;
    private GroupPresenter presenter;

    @Before
    public void setUp() {
        TestBackend.get();
        context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        // The same uid is the first argument of the relation to c1 that the first test inserts.
        account.setUid("t-group");
        TestBackend.signIn(account);
    }

    @After
    public void tearDown() {
        // presenter is still null if a test fails before load, so onDestroy runs only when a
        // presenter was made.
        if (presenter != null) {
            presenter.onDestroy();
        }
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void groupTabListsNamedChildrenUnderTheirClassAndUnnamedGroupsAsAvatars() throws Exception {
        // the teacher's class with two children
        entity("c1", 4, "大一班");
        entity("k1", 1, "小明");
        entity("k2", 1, "小红");
        DataCenter.getAccountStorage().getEntityStore().insertRelation("t-group", 2, "c1");
        DataCenter.getAccountStorage().getEntityStore().insertRelation("c1", 3, "k1");
        DataCenter.getAccountStorage().getEntityStore().insertRelation("c1", 3, "k2");
        DataCenter.getAccountStorage().setCurrentEntityId("c1");
        // group 1001 is named after 小明, group 1002 is nobody yet
        group(1001, "k1", "m1", true);
        // Both groups get a photo file on disk, so neither is dropped, unlike group 2002 in the
        // second test.
        group(1002, null, "m2", true);

        Screen screen = new Screen();
        List items = load(screen);

        GroupItem named = null;
        GroupItem unnamedChild = null;
        AvatarListItem avatars = null;
        HandleNameItem2 handleName = null;
        // Each item is sorted by type in one pass: the named row is matched by group id 1001,
        // while 小红, who has no group, is matched by name.
        for (Object item : items) {
            if (item instanceof GroupItem && ((GroupItem) item).getGroupId() == 1001) {
                named = (GroupItem) item;
            } else if (item instanceof GroupItem && "小红".equals(((GroupItem) item).getName())) {
                unnamedChild = (GroupItem) item;
            } else if (item instanceof AvatarListItem) {
                avatars = (AvatarListItem) item;
            } else if (item instanceof HandleNameItem2) {
                handleName = (HandleNameItem2) item;
            }
        }
        assertNotNull("named child in " + items, named);
        assertEquals("小明", named.getName());
        assertNotNull("child without a group is listed too", unnamedChild);
        assertNotNull(avatars);
        // The avatar row holds only group 1002, because 1001 has a user id and is listed as 小明's
        // row instead.
        assertEquals(1, avatars.getItems().size());
        assertEquals(1002, avatars.getItems().get(0).getGroupId());
        assertEquals(1, handleName.getPosition());
    }

    @Test
    public void aGroupWhosePhotosAreGoneFromTheDeviceIsDropped() throws Exception {
        // 2001's photo file is written and 2002's is not, so 2002's stored path points at nothing.
        group(2001, null, "m3", true);
        group(2002, null, "m4", false);

        Screen screen = new Screen();
        List items = load(screen);
        // the missing file is cleaned up after the first list, and the list is rebuilt without it
        for (int i = 0; i < 400 && avatarIds(items).size() != 1; i++) {
            idle();
            items = screen.shown.get(screen.shown.size() - 1);
        }

        assertEquals("[2001]", avatarIds(items).toString());
        // 2002 is gone from storage too, both its group member and its photo row, not only from
        // the list.
        assertNull(GroupDataManager.getInstance().getFeatureHelper().getByGroupId(2002));
        assertNull(StorageManager.getInstance().getPhotoDao().findByMd5("m4"));
    }

    private List load(Screen screen) throws Exception {
        // A new presenter is made per call and kept in the field so tearDown can destroy it.
        presenter = new GroupPresenter(screen);
        presenter.onCreate();
        presenter.requestLoad(false);
        // Up to 1500 rounds, about 30 s of sleeps, wait for the first showGroups; later deliveries
        // can still arrive during the rounds, and the last one seen is returned.
        for (int i = 0; i < 1500 && screen.shown.isEmpty(); i++) {
            idle();
        }
        assertTrue("no list delivered", !screen.shown.isEmpty());
        return screen.shown.get(screen.shown.size() - 1);
    }

    /**
     * Flattens the avatar row's group ids in order; with no avatar row the result is empty.
     */
    private static List<Integer> avatarIds(List items) {
        List<Integer> ids = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof AvatarListItem) {
                for (AvatarItem avatar : ((AvatarListItem) item).getItems()) {
                    ids.add(avatar.getGroupId());
                }
            }
        }
        return ids;
    }

    /**
     * Wraps one EntityInfo in a list, because replaceEntities takes a list; type and name are
     * stored as passed.
     */
    private void entity(String uid, int type, String name) {
        EntityInfo info = new EntityInfo(uid);
        info.setType(type);
        info.setNickname(name);
        List<EntityInfo> list = new ArrayList<>();
        list.add(info);
        DataCenter.getAccountStorage().getEntityDao().replaceEntities(list);
    }

    /** A group row with one face on one photo; the photo's file exists only when asked. */
    private void group(int groupId, String userId, String md5, boolean fileExists) throws Exception {
        // The file is named by the md5 in the cache dir, so distinct md5s give distinct files.
        File photo = new File(context.getCacheDir(), md5 + ".jpg");
        if (fileExists) {
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // The three bytes only make the file exist; nothing here reads them.
                out.write(new byte[]{1, 2, 3});
            }
        }
        PhotoInfo photoInfo = new PhotoInfo();
        photoInfo.setMd5(md5);
        photoInfo.setPath(photo.getAbsolutePath());
        photoInfo.setState(0);
        photoInfo.setCreateTime(System.currentTimeMillis());
        StorageManager.getInstance().getPhotoDao().insert(photoInfo);

        GroupRelationInfo face = new GroupRelationInfo();
        face.setMd5(md5);
        face.setGroupId(groupId);
        // One relation row per group: face index 0 on its single photo.
        face.setFaceIndex(0);
        face.setCreateTime(System.currentTimeMillis());
        GroupDataManager.getInstance().getTaskHelper().insert(face);

        GroupMember member = new GroupMember();
        member.setGroupId(groupId);
        member.setType(0);
        member.setState(0);
        member.setCreateTime(System.currentTimeMillis());
        // Only a named group gets a user id, and its class is always c1; with a null userId the
        // group stays unnamed and is expected in the avatar row.
        if (userId != null) {
            member.setUserId(userId);
            member.setClassId("c1");
        }
        GroupDataManager.getInstance().getFeatureHelper().insert(member);
    }

    private static void idle() throws InterruptedException {
        // idle runs the main looper's queued tasks, then sleeps 20 ms so worker threads can post
        // more results before the next round.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
