/*
 * Stores two photos with face relations in groups 560 and 561 and opens the smart image screen
 * with both photos and a start position of 1. It checks the pager, the counter, the name and each
 * page's face count. It then checks the face list for the shown photo and opens the info sheet
 * listing its faces. Tapping the first face must start the edit list for group 560. The account is
 * cleared afterwards.
 */
package com.soldelix.bizteacher.ui.single;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.sensetime.faceapi.model.FaceInfo;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.bizteacher.ui.editlist.EditListActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.fentevia.GroupDataManager;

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
        // Group 561 has no child or class, yet its face still counts on the second photo.
        group(561, null, null);
        // The first photo is dated two seconds before now, the second one second before.
        PhotoInfo first = photo("smart-1", now - 2000);
        PhotoInfo second = photo("smart-2", now - 1000);
        // The first photo gets a single face in group 560, which matches the one-face check on
        // page 0.
        face(first, 560, 0);
        // A crop of 64 by 48 contains both face boxes below: they span 4 to 50 across and 4 to 30
        // down.
        second.setCropWidth(64);
        second.setCropHeight(48);
        // The crop size is written back to the photo store before the faces are added.
        StorageManager.getInstance().getPhotoDao().updateEntity(second);
        faceAt(second, 560, 0, new Rect(4, 4, 24, 24));
        faceAt(second, 561, 1, new Rect(30, 10, 50, 30));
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

        // Position 1 of two photos shows as "2/2", so the counter is one-based.
        assertEquals("2/2", ((TextView) activity.findViewById(R.id.tv_index)).getText().toString());
        assertEquals("Lily", ((TextView) activity.findViewById(R.id.tv_nickname)).getText().toString());
        List<SingleImageItem> shown = ((BaseQuickAdapter) pager.getAdapter()).getData();
        assertEquals(second.getMd5(), shown.get(1).getPhotoInfo().getMd5());
        // The second page carries two faces, one from each group; the first page carries one.
        assertEquals(2, shown.get(1).getPhotos().size());
        assertEquals(1, shown.get(0).getPhotos().size());

        // the shown photo's faces under their header; the info sheet lists them, and a face opens its group
        RecyclerView faces = activity.findViewById(R.id.rv_faces);
        // Three rows are expected: the header plus the two faces of the shown second photo.
        await(() -> faces.getAdapter().getItemCount() == 3);
        assertEquals(activity.getString(R.string.faceHeaderTitle),
                ((TextView) row(faces, 0).findViewById(R.id.tvTitle)).getText().toString());
        // Row 1 is the first face, shown as an image.
        assertTrue(row(faces, 1).findViewById(R.id.ivFace) instanceof ImageView);
        activity.findViewById(R.id.ll_info).performClick();
        RecyclerView listed = ShadowDialog.getLatestDialog().findViewById(R.id.rv_photo_items);
        // The info sheet lists two entries, the second photo's two faces.
        assertEquals(2, listed.getAdapter().getItemCount());
        row(listed, 0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditListActivity.class.getName(), opened.getComponent().getClassName());
        // The first listed face belongs to group 560, so that id arrives as the "group_id" extra;
        // -1 would mean the extra was missing.
        assertEquals(560, opened.getIntExtra("group_id", -1));
    }

    /** A face of the photo in the group, where the detector found it. */
    private static void faceAt(PhotoInfo photo, int groupId, int faceIndex, Rect rect) {
        GroupRelationInfo face = new GroupRelationInfo();
        face.setMd5(photo.getMd5());
        face.setGroupId(groupId);
        face.setFaceIndex(faceIndex);
        // The relation takes the photo's own create time.
        face.setCreateTime(photo.getCreateTime());
        FaceInfo info = new FaceInfo();
        // The box is stored on a FaceInfo, and here it lies inside the crop size set on the photo.
        info.faceRect = rect;
        face.setFaceInfo(info);
        // The relation is inserted through the group task helper.
        GroupDataManager.getInstance().getTaskHelper().insert(face);
    }
}
