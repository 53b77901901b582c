package app.album.mix;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The poster screens' school info: the current class's school is found and its name and address fetched. */
@RunWith(RobolectricTestRunner.class)
public class SchoolCommonInfoManagerTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theCurrentClassesSchoolInfoIsFetched() {
        TeacherFixture.teacherWithClasses("Willow");
        SchoolCommonInfoManager manager = SchoolCommonInfoManager.INSTANCE;

        manager.loadSchoolId();
        await(() -> manager.getSchoolInfo() != null);

        EntityService.SchoolInfoDataItem info = manager.getSchoolInfo();
        assertNotNull(info);
        assertEquals("Oak School", info.name);
        assertEquals("1 Oak Road", info.address);
        assertEquals("555-0199", info.number);

        // the poster screen's refresh marks the info loaded
        manager.loadSchoolInfo(true);
        await(() -> Boolean.TRUE.equals(manager.getSchoolLoaded().getValue()));
        assertTrue(manager.getSchoolLoaded().getValue());

        // without a school nothing is asked and the old info is dropped
        manager.setSchoolId("");
        manager.loadSchoolInfo(true);
        assertNull(manager.getSchoolInfo());
    }
}
