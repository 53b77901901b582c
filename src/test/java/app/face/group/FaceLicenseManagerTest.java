/*
 * Checks that the face SDK licence stays off in the test environment. It also checks that
 * FaceGroupManager, once asked to group a stored photo without it, neither starts nor leaves an
 * active task behind. AppProperties is initialised before the licence manager is queried.
 */
package app.face.group;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.libgroup.model.FaceGroupItem;
import com.soldelix.tonot.common.core.DataCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import app.fentevia.GroupDataManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class FaceLicenseManagerTest {

    @Test
    public void faceSdkStaysUnlicensedWithoutTheNativeLibrary() {
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        // No face_license.lic asset ships and the native licence call refuses, so the SDK is not licensed
        // and grouping (FaceGroupManager.startGroup) must refuse to start.
        assertFalse(FaceLicenseManager.getInstance().isLicensed());
    }

    @Test
    public void groupingAStoredPhotoRefusesToStartWithoutTheLicence() throws Exception {
        // Signs a teacher in with one class and stores photo face-1, so the grouping run points at
        // a real file with its own md5.
        TeacherFixture.teacherWithClasses("Maple");
        PhotoInfo photo = TeacherFixture.photo("face-1", 1000L);
        FaceGroupManager manager = FaceGroupManager.getInstance();
        // as the gallery's BaseGroupPresenter starts a run
        manager.startGroup(Collections.singletonList(new FaceGroupItem(photo.getPath(), new File(photo.getPath()).length(), false)),
                new ArrayList<>(), new SparseArray<>(), new SparseBooleanArray(), new HashSet<>(), new HashSet<>(),
                10, 40, 100, false, false, 0.5f, 0.5f, 0.5f, 0.5f, true);
        // Waits a fixed 500 ms so anything startGroup queued has time to run; await simply polls
        // until that deadline has passed.
        long until = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > until);
        assertFalse(manager.isStarted());
        assertFalse(manager.isGrouping());
        // No active task exists for the photo's md5, so the refused run recorded no work for it.
        assertEquals(0, GroupDataManager.getInstance().getTaskHelper().getActiveByMd5(photo.getMd5()).size());
        // The account is cleared so later tests start signed out.
        DataCenter.getInstance().clearAccount();
    }
}
