/*
 * Robolectric tests check two things. First, the relations sync or a named-group refresh copies
 * children's face features from the test backend into the local feature store and posts one
 * NamedGroupRefreshEvent. Second, an account of type 1 does neither. Each test first brings up the
 * TestBackend, initialises AppProperties with "test" and registers a RefreshRecorder on the
 * default EventBus; tearDown unregisters it. Features are put on the server through IFaceService
 * before the sync or refresh runs. What was stored is then read back through the FenteViaManager
 * DAO.
 */
package app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sensetime.faceapi.model.FaceFeature;
import com.soldelix.bizgroup.model.UploadFeatureItem;
import com.soldelix.bizgroup.network.IFaceService;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.local.AccountInfo;
import app.events.GroupNamedUtils;
import app.fentevia.FenteViaManager;
import app.model2.NamedGroupRefreshEvent;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class NamedGroupServiceTest {

    public static class RefreshRecorder {
        final List<NamedGroupRefreshEvent> events = new ArrayList<>();

        @Subscribe
        public void onRefresh(NamedGroupRefreshEvent event) {
            events.add(event);
        }
    }

    /**
     * JUnit makes a new test instance per test, so each test gets its own empty recorder.
     */
    private final RefreshRecorder recorder = new RefreshRecorder();

    @Before
    public void setUp() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        EventBus.getDefault().register(recorder);
    }

    @After
    public void tearDown() {
        // The default EventBus outlives the test instance, so without this the recorders of
        // earlier tests would keep receiving events.
        EventBus.getDefault().unregister(recorder);
    }

    /**
     * Logs in through the WeChat login API with the given code, builds an AccountInfo from the
     * response, overrides its type and makes it the current DataCenter account.
     */
    private AccountInfo login(String code, int type) {
        LoginRequest request = new LoginRequest();
        request.loginCode = code;
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        AccountInfo account = AccountInfo.fromLoginResponse(login);
        account.setType(type);
        // The wait below polls isRelationsLoaded every 20 ms, up to 1500 times (about 30 seconds).
        // If loading never finishes it returns anyway instead of failing.
        DataCenter.getInstance().setAccount(account);
        // Let the start-up relations sync finish first, as it rewrites the teacher's relations.
        for (int i = 0; i < 1500 && !DataCenter.getInstance().isRelationsLoaded(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of silently shortening the wait.
                throw new AssertionError(e);
            }
        }
        return account;
    }

    /**
     * Saves a class entity and a child entity with the given type codes, then links teacher to
     * class and class to child. It writes into the current account's storage, so it must run after
     * login.
     */
    private void storeClassWithChild(String teacherId, String classId, String childId) {
        EntityInfo cls = new EntityInfo();
        cls.setUid(classId);
        cls.setType(4);
        DataCenter.getAccountStorage().getEntityDao().save(cls);
        EntityInfo child = new EntityInfo();
        child.setUid(childId);
        child.setType(1);
        DataCenter.getAccountStorage().getEntityDao().save(child);
        DataCenter.getAccountStorage().getEntityRelationDao().insertRelation(teacherId, 2, classId);
        DataCenter.getAccountStorage().getEntityRelationDao().insertRelation(classId, 3, childId);
    }

    /**
     * Puts one feature item with quality 0.9 on the server, in a map keyed by the child id. The
     * errCode check makes a rejected upload fail here, not later as a missing local feature.
     */
    private void uploadFeatureOnServer(String childId, String feature) {
        UploadFeatureItem item = new UploadFeatureItem();
        item.setUserId(childId);
        item.setFeature(feature);
        item.setQuality(0.9f);
        Map<String, List<UploadFeatureItem>> map = new HashMap<>();
        map.put(childId, Collections.singletonList(item));
        assertEquals(0, RetrofitClient.instance().createApiService(IFaceService.class)
                .updateFeature(new IFaceService.FeatureUpdateRequest(map)).blockingFirst().errCode);
    }

    @Test
    public void theRelationsSyncStoresTheCloudFeaturesOfTheClassChildrenAndPostsTheRefresh() {
        String classId = TeacherFixture.teacherWithClasses("Sunflower").get(0);
        List<String> children = TeacherFixture.addChildren(classId, "Amy", "Ben");
        // Another device of the same teacher uploaded the children's face features.
        uploadFeatureOnServer(children.get(0), "feature-abc");
        uploadFeatureOnServer(children.get(1), "feature-def");
        // Drops events posted while the fixture and uploads ran, so the final count only sees what
        // refreshRelations posts.
        recorder.events.clear();

        // the relations sync hands on to the named-group refresh
        DataCenter.getInstance().refreshRelations();

        // One item was uploaded per child, so exactly one stored feature is expected for Amy.
        List<FaceFeature> stored = FenteViaManager.getInstance().getDao().loadFeatures(children.get(0));
        assertEquals(1, stored.size());
        // Short features are stored with a trailing NUL, as the grouping engine reads them.
        assertEquals("feature-abc\0", new String(stored.get(0).getFeature()));
        // Quality is a float, so it is compared within 0.001 of the uploaded 0.9.
        assertEquals(0.9f, stored.get(0).getQuality(), 0.001f);
        assertEquals("feature-def\0", new String(FenteViaManager.getInstance().getDao().loadFeatures(children.get(1)).get(0).getFeature()));
        // Both children's features arrive with a single event, not one event per child.
        assertEquals(1, recorder.events.size());
    }

    @Test
    public void accountsOfTypeOneNeitherFetchNorRefresh() {
        AccountInfo account = login("wx-named-2", 1);
        storeClassWithChild(account.getUid(), "class-n2", "child-n2");
        uploadFeatureOnServer("child-n2", "feature-def");

        assertFalse(GroupNamedUtils.fetchMissingFeatures());
        new NamedGroupService().refresh();

        // No feature was stored locally even though the server holds one for child-n2, and no
        // refresh event was posted.
        assertTrue(FenteViaManager.getInstance().getDao().loadFeatures("child-n2").isEmpty());
        assertTrue(recorder.events.isEmpty());
    }
}
