/*
 * Drives the guide flow on the teacher home screen and on its camera guide sheet under
 * Robolectric. The end of a grouping run is simulated by posting EventPoster.CancelEvent on the
 * default EventBus. A ConfirmDialog prompt is expected only once grouped photos exist, and
 * accepting it must start GroupedGalleryActivity with start 0 and from 1. The camera test seeds
 * three children and two new face groups, checks that the sheet's remaining-count hint drops from
 * 3 to 1, and checks that leaving asks first and clears the guiding flag. A third test checks that
 * a tap swaps the home status dialog's short tip for the full one.
 */
package com.soldelix.bizgroup.guide;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.group.GroupFragment;
import com.soldelix.memory.R;
import com.soldelix.memory.teacher.ui.TeacherActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.dialog.StatusDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.events.EventPoster;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;

/**
 * The home screen's gallery prompt: when face grouping ends with newly grouped photos, the guide asks
 * the teacher to review them and opens the grouped gallery from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideDialogManagerTest {

    @After
    public void tearDown() {
        // Signs the teacher out so the account set up by one test does not carry into the next.
        TeacherFixture.signOut();
    }

    /**
     * Shared by two tests: posts the end-of-grouping event, waits until a ConfirmDialog is both
     * the latest dialog and showing, and returns that dialog.
     */
    private static Dialog promptAfterGrouping() {
        // posted by the gallery when a grouping run ends
        EventBus.getDefault().post(new EventPoster.CancelEvent());
        await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newlyGroupedPhotosPromptAReviewInTheGroupedGallery() throws Exception {
        TeacherFixture.teacherWithClasses("Maple");
        // The lifecycle is driven step by step with postCreate(null) rather than setup();
        // TeacherFixture.route supplies the intent for the home path.
        TeacherActivity home = Robolectric.buildActivity(TeacherActivity.class,
                TeacherFixture.route("/app/home", null)).create().start().postCreate(null).resume().get();

        // nothing grouped yet: no prompt
        EventBus.getDefault().post(new EventPoster.CancelEvent());
        // A prompt that should not appear gives no event to wait on, so the test waits a fixed 500
        // ms of wall time before checking.
        long until = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > until);
        // Passes when the latest dialog is not a ConfirmDialog, or is one that is no longer
        // showing.
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof ConfirmDialog) || !ShadowDialog.getLatestDialog().isShowing());

        // Taken at the current time and given a face in group 710, this photo is what makes the
        // next grouping event raise the prompt.
        PhotoInfo photo = TeacherFixture.photo("guide-1", System.currentTimeMillis());
        TeacherFixture.group(710, null, null);
        TeacherFixture.face(photo, 710, 0);
        Dialog prompt = promptAfterGrouping();
        assertEquals(home.getString(R.string.guideTitle), ((TextView) prompt.findViewById(R.id.tvTitle)).getText().toString());
        prompt.findViewById(R.id.tvPositive).performClick();

        // Other activities may have been started from home earlier, so started intents are drained
        // until one whose class name ends in .GroupedGalleryActivity; null means the queue ran out
        // first.
        Intent gallery = shadowOf(home).getNextStartedActivity();
        while (gallery != null && !gallery.getComponent().getClassName().endsWith(".GroupedGalleryActivity")) {
            gallery = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull("grouped gallery opened", gallery);
        // The -1 defaults make a missing extra fail these checks rather than pass silently.
        assertEquals(0L, gallery.getLongExtra("start", -1));
        assertEquals(1, gallery.getIntExtra("from", -1));
        assertTrue(!prompt.isShowing());
    }

    @Test
    public void theCameraGuideListsTheNewFacesCountsTheChildrenStillToCaptureAndCanBeLeft() throws Exception {
        // get(0) takes the first class id the fixture returns for the teacher.
        String classId = TeacherFixture.teacherWithClasses("Birch").get(0);
        TeacherFixture.addChildren(classId, "Amy", "Ben", "Cy");
        // Waits until all three children are stored as related entities of the class, so that the
        // sheet's remaining count of 3 below matches them.
        await(() -> DataCenter.getAccountStorage().getEntityDao().findRelatedType3(classId).size() == 3);
        // two faces captured while guiding, each an unnamed group with its cover
        newFaceGroup(41, TeacherFixture.photo("guide-1", System.currentTimeMillis()));
        newFaceGroup(42, TeacherFixture.photo("guide-2", System.currentTimeMillis()));
        // A plain Activity hosts the sheet here; the home screen is built separately further down.
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        GuideDialogManager guide = GuideDialogManager.getInstance();
        // The manager comes from getInstance, so the guiding flag set here is the one the cancel
        // path below is checked against.
        guide.setGuiding(true);

        // the camera tab shows the guide sheet while guiding
        guide.showGuideDialog(camera);
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView hint = sheet.findViewById(R.id.text_bottom_hint);
        String remaining = camera.getString(R.string.remaining_count_format, 3);
        // The hint text arrives asynchronously; before any new face is listed it shows the full 3
        // children.
        await(() -> remaining.equals(hint.getText().toString()));
        assertEquals(remaining, hint.getText().toString());

        // the home screen's group tab hands the new groups' covers to the sheet, which lists them
        TeacherFixture.homeTabPage(Robolectric.buildActivity(TeacherActivity.class).setup().get(), GroupFragment.class);
        RecyclerView students = sheet.findViewById(R.id.rv_student_list);
        // Two rows, one for each new face group, 41 and 42.
        await(() -> students.getAdapter().getItemCount() == 2);
        assertTrue(TeacherFixture.row(students, 1).findViewById(R.id.iv_new_add_group) instanceof ImageView);
        // Three children less the two captured faces leaves 1 still to capture.
        assertEquals(camera.getString(R.string.remaining_count_format, 1), hint.getText().toString());

        // leaving with children still to capture asks first; confirming ends the guide
        sheet.findViewById(R.id.text_cancel).performClick();
        Dialog summary = ShadowDialog.getLatestDialog();
        assertTrue(summary instanceof ConfirmDialog && summary.isShowing());
        // On this summary, tvNegative is the choice that ends the guide: after it the manager no
        // longer reports guiding and the sheet is closed.
        summary.findViewById(R.id.tvNegative).performClick();
        assertTrue(!guide.isGuiding());
        assertTrue(!sheet.isShowing());

        // back on the home screen, the end of a grouping run prompts a review of the new groups
        Dialog prompt = promptAfterGrouping();
        assertEquals(camera.getString(R.string.guideTitle), ((TextView) prompt.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void theHomeGuideMovesFromTheCameraTabToTheToolsTab() {
        TeacherFixture.teacherWithClasses("Oak");
        TeacherActivity home = Robolectric.buildActivity(TeacherActivity.class,
                TeacherFixture.route("/app/home", null)).create().start().postCreate(null).resume().get();
        // Scans every dialog shown so far and keeps the title of the last StatusDialog still
        // showing; if none is showing, title stays null and the assertion below throws.
        TextView title = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof StatusDialog && shown.isShowing()) {
                title = shown.findViewById(R.id.guideTitle);
            }
        }
        assertEquals(home.getString(R.string.guideTipShort), title.getText().toString());

        // a tap on the camera tab's guide shows it over the tools tab, its highlights within its text
        ((View) title.getParent().getParent()).performClick();
        assertEquals(home.getString(R.string.guideTip), title.getText().toString());
    }

    /**
     * Stores a group row with state 0, the current time and the cover photo's path, then adds face
     * 0 of that photo to the same group id, so the group has one member photo.
     */
    private static void newFaceGroup(int groupId, PhotoInfo cover) {
        GroupMember group = new GroupMember();
        group.setGroupId(groupId);
        group.setState(0);
        group.setCreateTime(System.currentTimeMillis());
        group.setCoverPath(cover.getPath());
        GroupDataManager.getInstance().getFeatureHelper().insert(group);
        TeacherFixture.face(cover, groupId, 0);
    }
}
