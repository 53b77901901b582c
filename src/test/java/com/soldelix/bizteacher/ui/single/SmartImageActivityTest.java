package com.soldelix.bizteacher.ui.single;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Viewing photos with their faces: the photos handed over are paged from the chosen one, each with its stored faces. */
@RunWith(RobolectricTestRunner.class)
public class SmartImageActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void pagesThePhotosFromTheChosenOneWithTheirFaces() throws Exception {
        String classId = teacherWithClasses("Maple").get(0);
        String lily = addChildren(classId, "Lily").get(0);
        long now = System.currentTimeMillis();
        group(560, lily, classId);
        group(561, null, null);
        PhotoInfo first = photo("smart-1", now - 2000);
        PhotoInfo second = photo("smart-2", now - 1000);
        face(first, 560, 0);
        face(second, 560, 0);
        face(second, 561, 1);
        List<PhotoFeatureItem> items = new ArrayList<>();
        for (PhotoInfo info : new PhotoInfo[]{first, second}) {
            PhotoFeatureItem item = new PhotoFeatureItem();
            item.setPhotoInfo(info);
            items.add(item);
        }

        SmartImageActivity activity = Robolectric.buildActivity(SmartImageActivity.class,
                SmartImageActivity.newIntent(context(), 1, items, "Lily")).setup().get();
        RecyclerView pager = activity.findViewById(R.id.rv_images);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 2);

        assertEquals("2/2", ((TextView) activity.findViewById(R.id.tv_index)).getText().toString());
        assertEquals("Lily", ((TextView) activity.findViewById(R.id.tv_nickname)).getText().toString());
        List<SingleImageItem> shown = ((BaseQuickAdapter) pager.getAdapter()).getData();
        assertEquals(second.getMd5(), shown.get(1).getPhotoInfo().getMd5());
        assertEquals(2, shown.get(1).getPhotos().size());
        assertEquals(1, shown.get(0).getPhotos().size());
    }
}
