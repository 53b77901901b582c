/*
 * Covers undoing a grouping from the photo transfer screen. The test seeds a class, a child and
 * face group 41 tied to that child. It then opens PhotoTransferActivity with two picked photos and
 * ticks the child in the name list to put the first photo into group 41. Next it follows the
 * header action to CancelGroupActivity, where clicking the single row's action must remove the
 * photo's relation to group 41 and drop the child from the feature item. Each step waits on
 * storage, because grouping and ungrouping finish after the click returns.
 */
package com.soldelix.bizteacher.ui.unrecognized;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew.CancelGroupActivity;
import com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew.PhotoTransferActivity;
import com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew.PhotoTransferViewModel;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.fentevia.GroupDataManager;

/** Photo transfer's "cancel grouping" page: a photo just put into a child's group is taken out again. */
@RunWith(RobolectricTestRunner.class)
public class CancelGroupActivityTest {

    @After
    public void tearDown() {
        // The view model is reached through a static getInstance, so it is cleared between tests
        // to keep one test's photo lists out of the next.
        PhotoTransferViewModel.Companion.clearInstance();
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void aPhotoJustGroupedToAChildIsTakenOutOfTheGroup() throws Exception {
        String classId = teacherWithClasses("Sun").get(0);
        String amy = addChildren(classId, "Amy").get(0);
        // Group 41 is tied to the child and already holds one photo from five seconds earlier, so
        // the transfer screen has a group for this child.
        group(41, amy, classId);
        face(photo("cg-amy", System.currentTimeMillis() - 5000), 41, 0);
        // The picked photo is stamped now and a second photo one second later, and the same list
        // is passed as both list arguments of newIntent.
        PhotoInfo picked = photo("cg-picked", System.currentTimeMillis());
        List<PhotoFeatureItem> items = new ArrayList<>();
        for (PhotoInfo info : List.of(picked, photo("cg-next", System.currentTimeMillis() + 1000))) {
            PhotoFeatureItem item = new PhotoFeatureItem();
            item.setPhotoInfo(info);
            items.add(item);
        }

        // Type 2 is the mode whose toolbar done button the other transfer test uses.
        Activity transfer = Robolectric.buildActivity(PhotoTransferActivity.class,
                PhotoTransferActivity.Companion.newIntent(context(), 2, items, items)).setup().get();
        PhotoTransferViewModel model = PhotoTransferViewModel.Companion.getInstance();
        RecyclerView names = transfer.findViewById(R.id.rv_name);
        // The name adapter fills after the activity starts, so the test waits until the child's
        // row exists before clicking it.
        await(() -> names.getAdapter() != null && amyRow(names) >= 0);
        // the first photo is selected; ticking Amy puts it into her group
        row(names, amyRow(names)).findViewById(R.id.ivSelect).performClick();
        // Grouping is written to storage after the click, so the test waits until a relation
        // between the picked md5 and group 41 exists.
        await(() -> !GroupDataManager.getInstance().getTaskHelper().getByMd5AndGroup(picked.getMd5(), 41).isEmpty());

        // the header's "cancel grouping" action opens the page
        await(() -> isShown(transfer.findViewById(R.id.headerRightOpt)));
        transfer.findViewById(R.id.headerRightOpt).performClick();
        Intent opened = shadowOf(transfer).getNextStartedActivity();
        assertEquals(CancelGroupActivity.class.getName(), opened.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(CancelGroupActivity.class, opened).setup().get();
        RecyclerView list = page.findViewById(R.id.recycler_cancel_group);
        // Only the one photo that was just grouped is listed for cancelling.
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).findViewById(R.id.btnAction).performClick();
        // The removal is awaited here and then asserted again below, so the outcome is checked
        // however await ends.
        await(() -> GroupDataManager.getInstance().getTaskHelper().getByMd5AndGroup(picked.getMd5(), 41).isEmpty());

        assertTrue(GroupDataManager.getInstance().getTaskHelper().getByMd5AndGroup(picked.getMd5(), 41).isEmpty());
        // The first feature item, which the test still holds, must no longer list the child.
        assertFalse(items.get(0).getChildIds().contains(amy));
    }

    /**
     * Null counts as not shown, so the await above keeps polling while the header view cannot be
     * found.
     */
    private static boolean isShown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Finds the child by nickname in the BaseQuickAdapter's data and returns -1 when the name is
     * absent, which the await above treats as not ready yet.
     */
    private static int amyRow(RecyclerView names) {
        List<BatchNameItem> rows = ((com.chad.library.adapter.base.BaseQuickAdapter) names.getAdapter()).getData();
        for (int i = 0; i < rows.size(); i++) {
            if ("Amy".equals(rows.get(i).getNickName())) {
                return i;
            }
        }
        return -1;
    }
}
