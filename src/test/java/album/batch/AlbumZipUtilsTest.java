/*
 * Tests album id requests, album summary and data creation, and layout filtering against the test
 * backend with a signed-in teacher. Before each test, setUp prepares the backend, app properties
 * and the shared DataCenter, then logs in through the login API and waits for the account's
 * relations to load. The three tests share that signed-in state, and tearDown clears the account
 * afterwards. The layout test needs no network: it only checks school lists and section bits on a
 * local AlbumLayoutInfo.
 */
package album.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import app.data.local.AccountInfo;
import app.data.local.AlbumLayoutInfo;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class AlbumZipUtilsTest {

    @Before
    public void setUp() {
        // Called only for its effect; the returned backend is not kept.
        TestBackend.get();
        Application app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
        DataCenter.getInstance().init(app);
        login("wx-albumzip");
    }

    /**
     * Sends the login code, blocks on the first response, turns it into an AccountInfo and makes
     * it the current account. It then polls every 20 ms, at most 1500 times (about 30 seconds),
     * until the relations report loaded. If the wait runs out, the test goes on anyway. An
     * interrupt becomes an AssertionError so the test fails.
     */
    private static AccountInfo login(String code) {
        LoginRequest request = new LoginRequest();
        request.loginCode = code;
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        AccountInfo account = AccountInfo.fromLoginResponse(login);
        DataCenter.getInstance().setAccount(account);
        // The start-up relations sync rewrites the teacher's relations, so it finishes first.
        for (int i = 0; i < 1500 && !DataCenter.getInstance().isRelationsLoaded(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return account;
    }

    @After
    public void tearDown() {
        // Clears the shared account so the next test's login starts from an empty DataCenter.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void newAlbumIdsComeFromTheServerAndAFailedRequestGivesNone() {
        // Three ids are asked for and three must come back; only the first two are checked as
        // distinct.
        ArrayList<String> ids = AlbumZipUtils.INSTANCE.queryAlbumIds(3);
        assertEquals(3, ids.size());
        assertNotEquals(ids.get(0), ids.get(1));

        // The server refuses a count of 0; the failure is logged and the list stays empty.
        assertTrue(AlbumZipUtils.INSTANCE.queryAlbumIds(0).isEmpty());
    }

    @Test
    public void aMissingOrderGivesAnEmptySummary() {
        // A null first argument gives a summary whose data is null, and a null second argument
        // gives album data with a null md5; both return an object rather than null.
        assertEquals(null, AlbumZipUtils.INSTANCE.createAlbumSummary(null, "a1").getData());
        assertEquals(null, AlbumZipUtils.INSTANCE.createAlbumData("o1", null).getMd5());
    }

    @Test
    public void layoutsAreFilteredBySchoolAndSection() {
        // A fresh AlbumLayoutInfo has no school list and albumType 0, which is the default both
        // checks below rely on.
        AlbumLayoutInfo info = new AlbumLayoutInfo();
        // No school list: every school sees the layout.
        assertTrue(AlbumLayoutUtils.INSTANCE.isVisibleToSchool(info, "s1"));
        info.setSchoolIds(Arrays.asList("s1", "s2"));
        assertTrue(AlbumLayoutUtils.INSTANCE.isVisibleToSchool(info, "s2"));
        assertFalse(AlbumLayoutUtils.INSTANCE.isVisibleToSchool(info, "s3"));

        // albumType 0 passes every section; 6 (bits 2 and 4) passes sections 2 and 3 only.
        assertTrue(AlbumLayoutUtils.INSTANCE.isBitSet(info, 1));
        // Section n is tested against bit 1 << (n - 1). For 6 (binary 110): section 1 checks 6 & 1
        // = 0, so it fails; section 2 checks 6 & 2 = 2 and section 3 checks 6 & 4 = 4, so both
        // pass. albumTypeMask(3) gives that same 4.
        info.setAlbumType(6);
        assertFalse(AlbumLayoutUtils.INSTANCE.isBitSet(info, 1));
        assertTrue(AlbumLayoutUtils.INSTANCE.isBitSet(info, 2));
        assertTrue(AlbumLayoutUtils.INSTANCE.isBitSet(info, 3));
        assertEquals(4, AlbumLayoutUtils.INSTANCE.albumTypeMask(3));
    }
}
