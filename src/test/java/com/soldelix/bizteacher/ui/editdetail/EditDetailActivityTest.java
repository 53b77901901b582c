/*
 * Reaches the photo detail the way a user does. The child Lily gets group 530 with two photos a
 * day apart, and the edit list is opened by route. The newer photo's row is found by md5 and
 * clicked, and the intent the list started builds the detail activity. Deleting from the detail
 * toolbar and confirming is then checked on disk, in the photo DAO, in the group's face rows and
 * in the pager. The older photo's file must stay.
 */
package com.soldelix.bizteacher.ui.editdetail;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.editlist.EditListActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.fentevia.GroupDataManager;

/** Photo detail, opened from a group's photo list: deleting the shown photo removes it from the device. */
@RunWith(RobolectricTestRunner.class)
public class EditDetailActivityTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void deletingTheShownPhotoRemovesItsFileAndRows() throws Exception {
        // Grants both storage permissions on the shadow application, so permission checks made
        // while photos are written or deleted pass.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        String classId = teacherWithClasses("Maple").get(0);
        String lily = addChildren(classId, "Lily").get(0);
        group(530, lily, classId);
        long now = System.currentTimeMillis();
        // The photos are two days and one day old, so they fall on different days of the list.
        PhotoInfo kept = photo("detail-1", now - 2 * DAY);
        PhotoInfo dropped = photo("detail-2", now - DAY);
        face(kept, 530, 0);
        face(dropped, 530, 0);
        EditListActivity list = Robolectric.buildActivity(EditListActivity.class,
                route("/biz/editList", p -> p.withInt("group_id", 530))).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Waits for at least three rows, more than the two photos, because the list holds
        // non-photo rows too.
        await(() -> rows.getAdapter().getItemCount() >= 3);
        // at stays -1 unless a photo item's md5 matches the dropped photo.
        int at = -1;
        java.util.List items = ((com.soldelix.tonot.uibase.TypedItemList) rows.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof com.soldelix.bizgroup.model.PhotoFeatureItem && dropped.getMd5().equals(
                    ((com.soldelix.bizgroup.model.PhotoFeatureItem) items.get(i)).getPhotoInfo().getMd5())) {
                at = i;
            }
        }
        row(rows, at).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();

        EditDetailActivity detail = Robolectric.buildActivity(EditDetailActivity.class, open).setup().get();
        ViewPager2 pager = detail.findViewById(R.id.vp_pager);
        await(() -> pager.getAdapter().getItemCount() > 0);
        // The page count before deleting is kept, so the wait can expect exactly one page fewer.
        int shown = pager.getAdapter().getItemCount();
        detail.findViewById(R.id.toolbar_right_image).performClick(); // delete
        // Nothing is deleted until the dialog's confirm button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Waits until all three effects are in place: the file is gone, the DAO row is gone, and
        // the pager has one page fewer.
        await(() -> !new File(dropped.getPath()).exists()
                && StorageManager.getInstance().getPhotoDao().findByMd5(dropped.getMd5()) == null
                && pager.getAdapter().getItemCount() == shown - 1);

        assertFalse(new File(dropped.getPath()).exists());
        assertNull(StorageManager.getInstance().getPhotoDao().findByMd5(dropped.getMd5()));
        // Only the kept photo's face row remains in group 530.
        assertEquals(1, GroupDataManager.getInstance().getTaskHelper().getByGroup(530).size());
        assertEquals(shown - 1, pager.getAdapter().getItemCount());
        // The delete touched only the shown photo: the other photo's file is still on disk.
        assertTrue(new File(kept.getPath()).exists());
    }
}
