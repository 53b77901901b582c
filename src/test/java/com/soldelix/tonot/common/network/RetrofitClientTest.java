package com.soldelix.tonot.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.data.local.AccountInfo;
import app.model2.SelectionHolder;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class RetrofitClientTest {

    public static class OfflineRecorder {
        final List<Integer> indexes = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onSelection(SelectionHolder holder) {
            indexes.add(holder.selectedIndex);
        }
    }

    @Before
    public void setUp() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
    }

    @Test
    public void sendsTheAccountHeadersAndAnInvalidTokenAnswerSignalsLogout() {
        // Logged out, the client speaks as supervip with the secret; the backend accepts that
        // only on its anonymous paths such as the login.
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-code-1";
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        assertEquals(0, login.errCode);
        assertNotNull(login.token);

        // Logged in, memory-userid and memory-token carry the account.
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));
        EntityService service = RetrofitClient.instance().createApiService(EntityService.class);
        assertEquals(0, service.getRelations().blockingFirst().errCode);

        // A token the backend no longer knows gets errcode 10001, which the client passes on
        // as the offline signal (SelectionHolder index 1) the app logs out on.
        OfflineRecorder recorder = new OfflineRecorder();
        EventBus.getDefault().register(recorder);
        try {
            AccountInfo stale = new AccountInfo();
            stale.setUid(login.userId);
            stale.setToken("expired-token");
            DataCenter.getInstance().setAccount(stale);
            assertEquals(10001, service.getRelations().blockingFirst().errCode);
            assertTrue(recorder.indexes.contains(1));
        } finally {
            EventBus.getDefault().unregister(recorder);
        }
    }
}
