/*
 * Tests the template switcher, reached by navigating from the album progress list through the
 * growth album grid, the child's album and the page editor. Every step builds the next activity
 * from the intent the previous one started. The test checks that the candidate layouts are grouped
 * by one tag and two sub-tags, and that the page's current layout L1 starts out selected. It then
 * switches to the other sub-tag, picks L2, confirms, and reloads the album package from disk to
 * see L2 stored as the page's layout.
 */
package com.soldelix.growalbum.ui.modifytemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizalbum.ui.albumprogress.AlbumProgressActivity;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.growalbum.ui.home.GrowAlbumHomeActivity;
import com.soldelix.growalbum.ui.multiworkedit.MultiWorkEditActivity;
import com.soldelix.growalbum.ui.singlework.GrowPagesFixture;
import com.soldelix.growalbum.ui.singlework.SingleWorkActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.libmediaeffect.album.LQAlbum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import album.batch.AlbumUtils;
import app.album.render.AlbumZipManager;
import app.data.local.AlbumLayoutInfo;

/**
 * Switching a growth album page to another template, opened from the page editor of a child's album
 * (Tool tab, album list, make): the served layouts the grid downloaded that fit the page are offered by
 * tag and sub-tag, the page's current layout chosen, and a picked one confirmed becomes the page's layout.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyTemplateActivityTest {

    /**
     * Clears the signed-in account after each test so later tests start without it.
     */
    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Maps the layouts to their ids, in the same order, so a layout list can be compared with a
     * plain list of id strings.
     */
    private static List<String> ids(List<AlbumLayoutInfo> layouts) {
        String[] ids = new String[layouts.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = layouts.get(i).getId();
        }
        return Arrays.asList(ids);
    }

    @Test
    public void theServedLayoutsThatFitThePageAreOfferedByTagAndSubTagAndAPickedOneIsConfirmed() throws Exception {
        // The fixture prepares the served album, with layouts L1 and L2, that every screen below
        // loads.
        GrowPagesFixture.served("Ben");
        AlbumProgressActivity progress = Robolectric.buildActivity(AlbumProgressActivity.class,
                AlbumProgressActivity.newIntent(TeacherFixture.context(), 4)).setup().get();
        RecyclerView rows = progress.findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> rows.getAdapter().getItemCount() > 0);
        TeacherFixture.row(rows, 0).findViewById(R.id.click_make).performClick();
        GrowAlbumHomeActivity home = Robolectric.buildActivity(GrowAlbumHomeActivity.class, shadowOf(progress).getNextStartedActivity()).setup().get();
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        TeacherFixture.await(() -> grid.getAdapter().getItemCount() == 1);
        TeacherFixture.row(grid, 0).performClick();
        SingleWorkActivity single = Robolectric.buildActivity(SingleWorkActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ViewPager2 pager = single.findViewById(R.id.view_pager);
        TeacherFixture.await(() -> pager.getAdapter().getItemCount() == 1);
        // Tapping the first row of the pager's current page opens the page editor.
        TeacherFixture.row((RecyclerView) pager.getChildAt(0), 0).performClick();
        MultiWorkEditActivity edit = Robolectric.buildActivity(MultiWorkEditActivity.class,
                shadowOf(single).getNextStartedActivity()).setup().get();
        // Waits until the editor's presenter has detail items, since the modify-template control
        // is tapped only after the page has loaded.
        TeacherFixture.await(() -> !edit.presenter.getDetailItems().isEmpty());
        edit.findViewById(R.id.view_modify_template).performClick();
        Intent intent = shadowOf(edit).getNextStartedActivity();
        assertEquals(ModifyTemplateActivity.class.getName(), intent.getComponent().getClassName());

        ModifyTemplateActivity modify = Robolectric.buildActivity(ModifyTemplateActivity.class, intent).setup().get();
        BaseQuickAdapter<?, ?> tags = (BaseQuickAdapter<?, ?>) ((RecyclerView) modify.findViewById(R.id.rv_tag_one)).getAdapter();
        BaseQuickAdapter<?, ?> subTags = (BaseQuickAdapter<?, ?>) ((RecyclerView) modify.findViewById(R.id.rv_tag_two)).getAdapter();
        RecyclerView candidates = modify.findViewById(R.id.rv_tag_three);
        @SuppressWarnings("unchecked")
        BaseQuickAdapter<AlbumLayoutInfo, ?> layouts = (BaseQuickAdapter<AlbumLayoutInfo, ?>) candidates.getAdapter();
        TeacherFixture.await(() -> !layouts.getData().isEmpty());

        assertEquals(Arrays.asList("Warm"), tags.getData());
        // The sub-tags are compared as sets because the test does not rely on the order in which
        // they are listed.
        assertEquals(new HashSet<>(Arrays.asList("Sun", "Moon")), new HashSet<>(subTags.getData()));
        // Under the sub-tag shown first, L1 is the only candidate. It is preselected because it is
        // the page's current layout, and its row shows the selected indicator.
        assertEquals(Arrays.asList("L1"), ids(layouts.getData()));
        assertEquals("L1", modify.presenter.getSelectedAlbumLayout().getId());
        assertEquals(View.VISIBLE, TeacherFixture.row(candidates, 0).findViewById(R.id.selectedIndicator).getVisibility());

        // The Moon row is found by its index in the adapter data rather than by a fixed position.
        // Tapping it filters the candidates down to L2.
        TeacherFixture.row((RecyclerView) modify.findViewById(R.id.rv_tag_two), subTags.getData().indexOf("Moon")).performClick();
        assertEquals(Arrays.asList("L2"), ids(layouts.getData()));
        TeacherFixture.row(candidates, 0).performClick();
        assertEquals("L2", modify.presenter.getSelectedAlbumLayout().getId());
        // The toolbar action is found by its text. It asks for confirmation, and the dialog's
        // positive button applies the change.
        TeacherFixture.toolbarButton(modify, modify.getString(R.string.right_action_text)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        TeacherFixture.await(modify::isFinishing);
        assertTrue(modify.isFinishing());
        // The album is read back from the package path of the presenter's order, so the assertion
        // checks what was written to disk, not what the screen holds in memory.
        LQAlbum album = AlbumUtils.loadAlbum(AlbumZipManager.getInstance().getAlbumPath(modify.presenter.getInfo().getOrderId()));
        assertEquals("L2", album.getSheets().get(0).getPages().get(0).getLayout().getId());
    }
}
