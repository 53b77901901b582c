/*
 * Robolectric tests of the publish preview, which pages through three picked files: two photos and
 * one video. open signs a teacher in only if no account exists, so a second open in a test reuses
 * it. It stashes copies of the picks and the current selection, then starts the preview by route
 * at a given page. selectButton finds the toolbar's select control. One test ticks page 1 and
 * checks the selection handed back on back press. The other checks that the video cannot join a
 * photo selection, and that tapping the video page opens the video player with its path.
 */
package com.soldelix.appcommon.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.tools.StashHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** /appcommon/preview with type 1: the teacher pages through the picks and ticks which to publish. */
@RunWith(RobolectricTestRunner.class)
public class PublishPreviewActivityTest {
    /**
     * Two photos and one video, in this order; indexes 0 and 1 are photos, 2 is the video.
     */
    private static final List<String> PICKS = Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg", "/sdcard/DCIM/c.mp4");

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * The lists are copied before stashing, so the stash never holds the fixed-size PICKS list
     * itself.
     */
    private static PublishPreviewActivity open(int index, List<String> selected) {
        if (DataCenter.getInstance().getAccount() == null) {
            TeacherFixture.teacherWithClasses("Aster");
        }
        StashHolder.stashItems(new ArrayList<>(PICKS));
        StashHolder.stashRecords(new ArrayList<>(selected));
        return Robolectric.buildActivity(PublishPreviewActivity.class, TeacherFixture.route("/appcommon/preview",
                p -> p.withInt("index", index).withInt("type", 1))).setup().get();
    }

    /**
     * Returns the first toolbar child that is an ImageView but not an ImageButton; the Toolbar's
     * navigation icon is an ImageButton and so is skipped.
     */
    private static View selectButton(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.appbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageView && !(child instanceof ImageButton)) {
                return child;
            }
        }
        throw new AssertionError("no select button");
    }

    @Test
    public void theTickedPageIsHandedBackAsTheSelection() {
        // Opened on page 1 with only page 0's photo selected.
        PublishPreviewActivity preview = open(1, Collections.singletonList(PICKS.get(0)));
        View select = selectButton(preview);
        assertEquals(View.VISIBLE, select.getVisibility());

        select.performClick();
        // Leaving by back press returns RESULT_OK and stashes the selection for the caller.
        preview.onBackPressed();

        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // The result holds pages 0 and 1: the photo selected before and the one ticked here.
        assertEquals(PICKS.subList(0, 2), StashHolder.takeItems());
    }

    @Test
    public void aVideoCannotJoinPhotosAndOpensTheVideoPlayer() {
        // Opened on the video page while a photo is selected, so ticking the video mixes the two
        // kinds.
        PublishPreviewActivity preview = open(2, Collections.singletonList(PICKS.get(0)));
        selectButton(preview).performClick();
        assertEquals(preview.getString(R.string.select_image_or_video_only), ShadowToast.getTextOfLatestToast());
        preview.onBackPressed();
        // The refused tick leaves the selection as it was, with only the first photo.
        assertEquals(Collections.singletonList(PICKS.get(0)), StashHolder.takeItems());

        // Opened again with nothing selected; a tap on the video page opens the player and does
        // not tick the video.
        PublishPreviewActivity again = open(2, Collections.emptyList());
        RecyclerView pages = again.findViewById(R.id.recycler_view);
        TeacherFixture.row(pages, 2).performClick();
        Intent player = shadowOf(again).getNextStartedActivity();
        assertEquals(PreViewVideoActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the video's path in the video_url extra.
        assertEquals(PICKS.get(2), player.getStringExtra("video_url"));
    }
}
