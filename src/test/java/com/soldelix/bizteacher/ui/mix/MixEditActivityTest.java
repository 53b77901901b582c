package com.soldelix.bizteacher.ui.mix;

import static org.junit.Assert.assertEquals;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.MixEditPhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Mix layouts: the chosen photos fill the slots of the child whose face group they show, the rest go to "Unknown". */
@RunWith(RobolectricTestRunner.class)
public class MixEditActivityTest {

    @Test
    public void chosenPhotosFillTheChildsSlots() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Sunflower").get(0);
        String ivy = TeacherFixture.addChildren(classId, "Ivy").get(0);
        TeacherFixture.group(7, ivy, classId);
        PhotoInfo swing = TeacherFixture.photo("swing", 2000L);
        PhotoInfo slide = TeacherFixture.photo("slide", 1000L);
        PhotoInfo sky = TeacherFixture.photo("sky", 3000L);
        TeacherFixture.face(swing, 7, 0);
        TeacherFixture.face(slide, 7, 0);

        MixEditActivity activity = Robolectric.buildActivity(MixEditActivity.class, MixEditActivity.newIntent(
                TeacherFixture.context(), Arrays.asList(slide, swing, sky), -1, null, classId, ivy)).setup().get();
        TeacherFixture.await(() -> activity.getPhotosOfChild("Unknown") != null);

        List<MixEditPhotoInfo> slots = activity.getPhotosOfChild(ivy);
        assertEquals(2, slots.size());
        assertEquals(1, activity.getPhotosOfChild("Unknown").size());
        assertEquals(sky.getMd5(), activity.getPhotosOfChild("Unknown").get(0).photoInfo.getMd5());
    }
}
