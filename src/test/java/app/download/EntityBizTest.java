/*
 * Signs in against the test backend, then checks that EntityBiz loads entity infos by id, writes
 * them to the account's entity table, and gives ids the backend doesn't know no row. setUp waits
 * for the start-up relations sync, because that sync rewrites the entities table and could
 * otherwise replace rows the test has just saved.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import app.data.local.AccountInfo;
import app.util.AppProperties;

/** Entity infos fetched from the backend land in the account's entities table and are read from there. */
@RunWith(RobolectricTestRunner.class)
public class EntityBizTest {

    @Before
    public void setUp() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-entity-biz";
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));
        // The start-up relations sync rewrites the entities table; let it finish before the job runs.
        for (int i = 0; i < 1500 && !DataCenter.getInstance().isRelationsLoaded(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void loadedInfosAreSavedAndUnknownIdsLeftOut() {
        String schoolId = TestBackend.get().createSchool("Sunny School", "1 Park Road", "555-0100");

        // blockingFirst waits for the first emitted list, so the asserts below run only after the
        // load has completed.
        List<EntityInfo> infos = EntityBiz.loadEntityInfos(Arrays.asList(schoolId, "no-such-id")).blockingFirst();

        // Two ids are asked for but only one info comes back, so the unknown id is dropped rather
        // than returned as an empty entry.
        assertEquals(1, infos.size());
        assertEquals("Sunny School", infos.get(0).getNickname());
        EntityInfo saved = DataCenter.getAccountStorage().getEntityDao().findByUid(schoolId);
        assertEquals("Sunny School", saved.getNickname());
        // A positive update time shows the row is stamped when it is saved.
        assertTrue(saved.getUpdateTime() > 0);
        // the unknown id got no row, and an empty list asks nothing
        assertNull(DataCenter.getAccountStorage().getEntityDao().findByUid("no-such-id"));
        // A null argument is treated like no ids: the stream still emits, and it emits an empty
        // list.
        assertTrue(EntityBiz.fetchEntityInfos(null).blockingFirst().isEmpty());
    }
}
