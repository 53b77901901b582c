/*
 * Uploads one stored photo through ImageUploadHelper.upload2 using a publish task of type 3 for
 * the teacher's first class. It then checks that CacheManager's thumb DAO maps the photo's md5 to
 * a file that decodes as an image. Next it deletes the photo file and stores the row with state 1
 * and no path. Finally it checks that the group's photo query still returns that row, with its
 * thumb set to the thumb.db path.
 */
package app.thumbcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizgroup.upload.ImageUploadHelper;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** thumb.db: uploading a photo makes its thumbnail, which stands in for the photo once its file is cleared. */
@RunWith(RobolectricTestRunner.class)
public class ThumbDaoTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theUploadThumbnailIsShownAfterTheOriginalIsCleared() throws Exception {
        List<String> classes = TeacherFixture.teacherWithClasses("Tulip");
        PhotoInfo photo = TeacherFixture.photo("thumb-1", 1000L);
        TeacherFixture.group(520, null, null);
        TeacherFixture.face(photo, 520, 0);
        PublishResource resource = new PublishResource();
        resource.setPath(photo.getPath());
        resource.setMd5(photo.getMd5());
        resource.setGroupId(new ArrayList<>());
        PublishTask task = new PublishTask();
        task.setType(3);
        task.setClassId(classes.get(0));
        task.setResources(new ArrayList<>(Collections.singletonList(resource)));
        // The task is stored in the account's publish DAO before it is handed to upload2.
        DataCenter.getAccountStorage().getPublishDao().insert(task);

        new ImageUploadHelper().upload2(task);

        // The resource id is read from the same resource object placed in the task, so upload2
        // fills it in on the task passed to it.
        assertNotNull("uploaded", resource.getResourceId());
        String thumb = CacheManager.getInstance().getThumbDao().findPathByMd5(photo.getMd5());
        assertNotNull("thumb row in thumb.db", thumb);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the image header is read. A positive outWidth then
        // shows the file is a decodable image, without loading its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumb, bounds);
        assertTrue("thumb is an image", bounds.outWidth > 0);

        // quick clear deletes the original and empties the row's path, as QuickClearPresenter does
        PhotoDao photoDao = StorageManager.getInstance().getPhotoDao();
        PhotoInfo stored = photoDao.findByMd5(photo.getMd5());
        // The result of delete is not checked. The row is emptied in the next steps either way.
        new File(stored.getPath()).delete();
        stored.setState(1);
        stored.setPath(null);
        photoDao.update(stored);

        List<PhotoInfo> shown = photoDao.getPhotosByGroupId(520);
        // The cleared row is still listed for group 520, and its thumb now carries the stored
        // thumbnail path.
        assertEquals(1, shown.size());
        assertEquals(thumb, shown.get(0).getThumb());
    }
}
