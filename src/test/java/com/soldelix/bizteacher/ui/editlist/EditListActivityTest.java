/*
 * Covers the edit list for group 520. openGroup signs in a teacher with the one child Lily and
 * gives her a group with two photos a day apart. It then opens the list by route and waits for
 * both photo items, storing the two photos in kept and dropped for later assertions. photos
 * filters the adapter down to photo entries, and position finds a photo's row by md5. The tests
 * delete in edit mode through two dialogs and open the detail by a tap. A third test checks the
 * selected frame of the group avatar adapter in a bare RecyclerView.
 */
package com.soldelix.bizteacher.ui.editlist;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.model.QuickPublishAvatarItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.editdetail.EditDetailActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import app.fentevia.GroupDataManager;
import app.util.AppUtils;

/** /biz/editList: one child's photos by day; a tap opens the detail, edit mode deletes from the device. */
@RunWith(RobolectricTestRunner.class)
public class EditListActivityTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Set by openGroup. dropped is the newer photo and the one the delete test removes.
     */
    private PhotoInfo kept;
    private PhotoInfo dropped;

    private EditListActivity openGroup() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        String lily = TeacherFixture.addChildren(classId, "Lily").get(0);
        TeacherFixture.group(520, lily, classId);
        long now = System.currentTimeMillis();
        kept = TeacherFixture.photo("list-1", now - 2 * DAY);
        dropped = TeacherFixture.photo("list-2", now - DAY);
        TeacherFixture.face(kept, 520, 0);
        TeacherFixture.face(dropped, 520, 0);
        EditListActivity activity = Robolectric.buildActivity(EditListActivity.class,
                TeacherFixture.route("/biz/editList", p -> p.withInt("group_id", 520))).setup().get();
        // Waits for exactly the two photos. If the wait ran out, the assertion after it reports
        // the real count.
        await(() -> photos(activity).size() == 2);
        assertEquals(2, photos(activity).size());
        return activity;
    }

    /**
     * Keeps only PhotoFeatureItem entries, so non-photo rows in the adapter never change the
     * counts.
     */
    private static List<PhotoFeatureItem> photos(EditListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return ((TypedItemList) list.getAdapter()).filterInstances(PhotoFeatureItem.class);
    }

    /**
     * Compares md5 values rather than object identity to find the adapter position. A photo that
     * is not listed fails with its path.
     */
    private static int position(EditListActivity activity, PhotoInfo photo) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List items = ((TypedItemList) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof PhotoFeatureItem
                    && photo.getMd5().equals(((PhotoFeatureItem) items.get(i)).getPhotoInfo().getMd5())) {
                return i;
            }
        }
        throw new AssertionError("not listed: " + photo.getPath());
    }

    @Test
    public void deletingASelectedPhotoRemovesItFromTheDeviceAndTheList() throws Exception {
        EditListActivity activity = openGroup();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        // Enters edit mode by calling the menu handler with a RoboMenuItem instead of tapping the
        // toolbar.
        activity.onMenuItemClick(new RoboMenuItem(R.id.menu_edit));
        ShadowLooper.idleMainLooper();
        // In edit mode this click selects the dropped photo for the menu below.
        TeacherFixture.row(list, position(activity, dropped)).performClick();
        RecyclerView menus = activity.findViewById(R.id.menus_view);
        // a trial account (type 1) may not delete
        DataCenter.getInstance().getAccount().setType(1);
        TeacherFixture.row(menus, 0).performClick(); // delete
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.delete_not_allowed), ShadowToast.getTextOfLatestToast());
        // With the type set to 2, the same delete entry goes on to the choice dialog instead of
        // the toast.
        DataCenter.getInstance().getAccount().setType(2);
        TeacherFixture.row(menus, 0).performClick();
        ShadowLooper.idleMainLooper();
        // Picks localOption and confirms in the first dialog. A second dialog's tvPositive then
        // gives the final confirmation.
        android.app.Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.localOption).performClick();
        choice.findViewById(R.id.confirmText).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        await(() -> photos(activity).size() == 1);

        assertEquals(1, photos(activity).size());
        // The remaining item is the kept photo, matched by md5.
        assertEquals(kept.getMd5(), photos(activity).get(0).getPhotoInfo().getMd5());
        assertFalse(new File(dropped.getPath()).exists());
        assertNull(StorageManager.getInstance().getPhotoDao().findByMd5(dropped.getMd5()));
        // Only the kept photo's face row remains in group 520.
        assertEquals(1, GroupDataManager.getInstance().getTaskHelper().getByGroup(520).size());
        assertTrue(new File(kept.getPath()).exists());
    }

    @Test
    public void tappingAPhotoOpensItsDetail() throws Exception {
        EditListActivity activity = openGroup();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        TeacherFixture.row(list, position(activity, kept)).performClick();

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(EditDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void theSelectedGroupsAvatarWearsTheSelectedFrame() {
        // A plain Activity hosts a bare RecyclerView, so the adapter is checked without the edit
        // list screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditListGroupAvatarAdapter adapter = new EditListGroupAvatarAdapter();
        // Adds items with group ids 1 and 2, so the selected id 2 sits at position 1.
        for (int groupId = 1; groupId <= 2; groupId++) {
            QuickPublishAvatarItem item = new QuickPublishAvatarItem();
            item.setGroupId(groupId);
            adapter.addData(item);
        }
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        adapter.setSelectedGroupId(2);

        ImageView frame = TeacherFixture.row(list, 1).findViewById(R.id.selectBorder);
        assertEquals(R.drawable.avatar_selected_frame, shadowOf(frame.getDrawable()).getCreatedFromResId());
        // The expected width is 47 dp converted with AppUtils.dpToPx, so the check holds at any
        // screen density.
        assertEquals(AppUtils.dpToPx(47), frame.getLayoutParams().width);
    }
}
