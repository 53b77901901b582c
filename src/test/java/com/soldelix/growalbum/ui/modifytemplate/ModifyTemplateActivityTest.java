package com.soldelix.growalbum.ui.modifytemplate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.growalbum.ui.multiworkedit.MultiWorkEditActivity;
import com.soldelix.growalbum.ui.singlework.GrowPagesFixture;
import com.soldelix.growalbum.ui.singlework.SingleWorkActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.data.local.AlbumLayoutInfo;

/**
 * Switching a growth album page to another template, opened from the page editor: the layouts on the
 * device that fit the page are offered by tag, with the page's current layout chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyTemplateActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    private static List<String> ids(List<AlbumLayoutInfo> layouts) {
        String[] ids = new String[layouts.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = layouts.get(i).getId();
        }
        return Arrays.asList(ids);
    }

    @Test
    public void theLayoutsThatFitThePageAreOfferedByTagWithTheCurrentOneChosen() throws Exception {
        GrowPagesFixture album = GrowPagesFixture.create();
        album.albumOnDevice();
        GrowPagesFixture.layoutOnDevice("L1", 1);
        GrowPagesFixture.layoutOnDevice("L2", 1);
        GrowPagesFixture.layoutOnDevice("L3", 2); // another page size: not offered

        SingleWorkActivity single = album.open();
        ViewPager2 pager = single.findViewById(R.id.view_pager);
        TeacherFixture.row((RecyclerView) pager.getChildAt(0), 0).performClick();
        MultiWorkEditActivity edit = Robolectric.buildActivity(MultiWorkEditActivity.class,
                shadowOf(single).getNextStartedActivity()).setup().get();
        TeacherFixture.await(() -> !edit.presenter.getDetailItems().isEmpty());
        edit.findViewById(R.id.view_modify_template).performClick();
        Intent intent = shadowOf(edit).getNextStartedActivity();
        assertEquals(ModifyTemplateActivity.class.getName(), intent.getComponent().getClassName());

        ModifyTemplateActivity modify = Robolectric.buildActivity(ModifyTemplateActivity.class, intent).setup().get();
        BaseQuickAdapter<?, ?> tags = (BaseQuickAdapter<?, ?>) ((RecyclerView) modify.findViewById(R.id.rv_tag_one)).getAdapter();
        RecyclerView candidates = modify.findViewById(R.id.rv_tag_three);
        @SuppressWarnings("unchecked")
        BaseQuickAdapter<AlbumLayoutInfo, ?> layouts = (BaseQuickAdapter<AlbumLayoutInfo, ?>) candidates.getAdapter();
        TeacherFixture.await(() -> !layouts.getData().isEmpty());

        assertEquals(Arrays.asList("Warm"), tags.getData());
        assertEquals(Arrays.asList("L1", "L2"), ids(layouts.getData()));
        assertEquals("L1", modify.presenter.getSelectedAlbumLayout().getId());
        assertEquals(View.VISIBLE, TeacherFixture.row(candidates, 0).findViewById(R.id.selectedIndicator).getVisibility());
        assertEquals(View.GONE, TeacherFixture.row(candidates, 1).findViewById(R.id.selectedIndicator).getVisibility());
    }
}
